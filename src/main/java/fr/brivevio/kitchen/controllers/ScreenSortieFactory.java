/*
 * Turns a list of kitchen orders into JavaFX GridPane blocks, one or more per order, for a
 * column-based order screen, and wires the buttons that act on those orders. buildPane walks the
 * orders and builds each block from a coloured header, an optional comment, the lines drawn by the
 * subclass's buildLinesOrder, and end-of-order buttons. Each row goes through
 * addElementOfPaneOrder, which keeps running heights and starts a continuation block whenever the
 * column would pass 90% of the screen height. Callers run buildPane and then read getMap_panes and
 * getDuplicates_orders. Clicks update the local order, fire a "load_orders_local" property change,
 * and send status changes through OrderService on background threads.
 */
package fr.brivevio.kitchen.controllers;

import fr.brivevio.kitchen.components.ButtonOrder;
import fr.brivevio.kitchen.components.OrderPopUp;
import fr.brivevio.kitchen.components.PaneDetailOrder;
import fr.brivevio.kitchen.entities.LineOrder;
import fr.brivevio.kitchen.entities.OrderInfo;
import fr.brivevio.kitchen.entities.Product;
import fr.brivevio.kitchen.entities.Supplement;
import fr.brivevio.kitchen.entities.SupplementInfo;
import fr.brivevio.kitchen.services.LineService;
import fr.brivevio.kitchen.services.OrderService;
import fr.brivevio.kitchen.services.SmsService;
import fr.brivevio.kitchen.utils.AppConfig;
import fr.brivevio.kitchen.utils.Utils;
import fr.brivevio.sentry.LogToFile;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javafx.stage.Stage;

public abstract class ScreenSortieFactory {

	// les variables a usage specifique aux ecrans
	protected GridPane paneOrder;
	/**
	 * Blocks ready for display, in build order. The key is the order id for an order's first block
	 * and "id n" for its n-th continuation block, for example "42", "42 1", "42 2".
	 */
	protected LinkedHashMap<String, GridPane> map_panes;
	/**
	 * Maps each order id to the index of its last continuation block, so 0 means the order fits in
	 * the single block keyed by its id.
	 */
	protected HashMap<Integer, Integer> duplicates_orders;
	/**
	 * Running height of the current screen column across consecutive orders. buildPane resets it
	 * to 0 once, and addElementOfPaneOrder resets it whenever a block is split.
	 */
	protected double height_bloc_orders;
	protected List<OrderInfo> orders;
	/**
	 * Height of the block currently being filled, reset for each order and on each split.
	 */
	protected double height_bloc_order;
	/**
	 * Next GridPane row for paneOrder. Row 0 holds the header and the count is not reset when a
	 * continuation block starts.
	 */
	protected int index_order;
	/**
	 * Number of splits made so far for the current order, used as the suffix of continuation keys.
	 */
	protected int number_bloc_order;
	protected final double HEIGHT_HEADER_ORDER = 50;
	protected double width_node;
	protected int number_column;
	protected AppConfig appConfig;
	/**
	 * Field initializer evaluated before the constructor body. A 1000 px high screen gives a 900
	 * px limit per column.
	 */
	protected final double height_max = Utils.getSize().getHeight() * 0.9;
	protected String size_date;
	protected String size_action_order; 
	protected String size_text ;
	protected String size_num_order ;
	protected String size_type_order;
	protected String size_num_order_online;
	protected String size_bipper;
	protected final String AT_SPOT = "Sur Place";
	protected final String TAKE_AWAY = "A Emporter";
	protected final String DELIVERY = "En Livraison";
	protected final String UBER_EAT = "Uber Eats";
	protected final String DELIVERO = "Delivero";
	protected final String JUST_EAT = "Just Eat";
	protected final String DRIVE = "Drive";
	protected final String SMOOD = "Smood";
	/**
	 * Standard row height in pixels, set to 35 in the constructor and used for supplement rows,
	 * comment lines and the unpaid label.
	 */
	protected double height_element;
	private OrderService orderService;
	private double height_close_ready = 50;
	private String type_orders;
	private final String READY = "ready";
	/**
	 * Tracked supplements of the order being built, grouped by supplement id. buildPane clears it
	 * per order, so subclasses read it only during buildLinesOrder.
	 */
	protected List<SupplementInfo> listSupplementsSuivi;
	protected int max_length_supplement;
	protected Image image_supplement_suivi;
	protected LineService lineService;
	protected int length_product;
	protected HashMap<String, SoftReference> refOptions;
	protected HashMap<String, SoftReference> refProducts;
	protected boolean add_later;
	protected int max_length_product;
	protected Stage stage;
	protected OrderPopUp mOrderPopUp;
	protected boolean click_valid_product;
	/**
	 * Ready button of each order, by order id, so validItem can recolour it when the last item of
	 * that order is validated. Cleared on every buildPane.
	 */
	protected HashMap<Integer, Button> buttonsReady;
	// passé inversé au service des lignes lors de la validation d'un produit
	protected boolean show_hidden_lines;
	protected Image image_star;
	/**
	 * Notifies registered listeners with the "load_orders_local" event when an order is deleted or
	 * closed.
	 */
	private PropertyChangeSupport support;
	protected boolean assembleOption;

	/**
	 * Never assigned in this class, so it stays false unless a subclass sets it. validLine only
	 * marks an order ready when it is true.
	 */
	protected boolean change_state_order;
	private SmsService mSmsService;
	private final String CALL_DELIVERY = "APPELEZ LE LIVREUR";
	private final String CALL_CLIENT = "APPELEZ LE CLIENT";
	private final String INFORM_CLIENT = "AVERTIR LE CLIENT";
	/**
	 * Elapsed-minutes label of each order whose header shows a running time, in build order.
	 * Orders with a future delivery date show a scheduled time instead and are left out.
	 */
	protected LinkedHashMap<Integer, Label> nodesTime;
	/**
	 * Property name of the event fired by loadLocal. Listeners receive the order as the new value.
	 */
	private String LOAD_ORDERS_LOCAL_EVT = "load_orders_local";

	/**
	 * initializer runs before buttonsReady, type_orders, support, assembleOption and nodesTime are
	 * assigned, so it may use only appConfig and the screen size. The orders list is stored as
	 * given, and buildPane reads it later.
	 */
	public ScreenSortieFactory(AppConfig appConfig, List<OrderInfo> orders, Stage stage, String type_orders, boolean assembleOption) {
		this.appConfig = appConfig;
		this.orders = orders;
		number_column = appConfig.getNumberColumn();
		width_node = Utils.getSize().getWidth()/number_column;
		this.lineService = new LineService();
		this.orderService = OrderService.getInstance();
		this.refOptions = new HashMap<>();
		this.refProducts = new HashMap<>();
		this.stage = stage;
		image_star = new Image(this.getClass().getResourceAsStream("/images/image_star.png"));
		map_panes = new LinkedHashMap<>();
		duplicates_orders = new HashMap<>();
		this.height_element = 35;
		this.listSupplementsSuivi = new ArrayList<>();
		initializer();
		buttonsReady = new HashMap<>();
		this.type_orders = type_orders;
		this.support = new PropertyChangeSupport(this);
		this.assembleOption = assembleOption;
		nodesTime = new LinkedHashMap<>();
	}
	
	public void addPropertyChangeListener(PropertyChangeListener pcl) {
		support.addPropertyChangeListener(pcl);
	}

	public void removePropertyChangeListener(PropertyChangeListener pcl) {
		support.removePropertyChangeListener(pcl);
	}

	/**
	 * Rebuilds every block from the current orders. The five shared collections and counters are
	 * reset first, so calling it again replaces the previous layout instead of appending to it. A
	 * null orders list leaves empty results.
	 */
	public void buildPane() {

		map_panes.clear();
		duplicates_orders.clear();
		height_bloc_orders = 0;
		buttonsReady.clear();
		nodesTime.clear();

		if (orders != null) {

			for (OrderInfo order : orders) {

				// Per-order counters. height_bloc_orders is deliberately not reset, so the next
				// order stacks below the previous one in the same column until the height limit
				// forces a split.
				height_bloc_order = 0;
				number_bloc_order = 0;
				
				listSupplementsSuivi.clear();
				
				paneOrder = new GridPane();
				paneOrder.getStyleClass().add("bg_white");

				long time_order = order.getCreated().getTime();

				// l'attribut "date_now" contient la date de référence :
				// la date de cloture s'il s'agit d'une commande cloturée,
				// sinon "new Date()"

				Date date_now = null;
				if (order.getStatus().equals("closed") && order.getClosedAt() != null) {
					date_now = order.getClosedAt();
				} else {
					date_now = new Date();
				}

				// pane top order : bipper, numéro, nom client, type, temps
				GridPane pane_top_order = addPaneTopOrder(order);
				// The header is placed directly on row 0 without passing through
				// addElementOfPaneOrder, so it is counted in both heights and never causes a
				// split.
				height_bloc_order += HEIGHT_HEADER_ORDER;
				height_bloc_orders += HEIGHT_HEADER_ORDER;

				paneOrder.add(pane_top_order, 0, 0);

				// Row 0 is taken by the header, so the comment, lines and buttons start at row 1.
				index_order = 1;
				// Le commentaire

				if (order.getComment() != null && !order.getComment().trim().isEmpty()) {
					
					addPaneComment(order.getComment(), order);
					
				}

				// Produits de type ligne d'une commande

				List<LineOrder> lines_after_sort = sortLinesByTimeOrder(order);

				add_later = false;

				// mettre à jour la collection des lignes de la commande avec
				// les nouvelles valeurs.
				order.setLineOrderCollection(lines_after_sort);
				double width_LineOrder = width_node;

				GridPane paneLineOrder = new GridPane();
				paneLineOrder.setPrefWidth(width_node);
				double height_paneLineOrder = 0;
				int index_lineOrder = 0;

				int number_product = 0;
				
				// Merges tracked supplements of all lines by supplement id before the lines are
				// drawn. For example, two lines each carrying supplement 7 with quantity 1 give
				// one SupplementInfo with quantity 2 that holds both Supplement objects.
				if (assembleOption) {
					
					int id_supplement = 0;

					// Rassembler les suppléments suivi d'une commande dans une liste

					for (LineOrder line : order.getLineOrderCollection()) {

						for (Supplement supplement : line.getSupplementCollection()) {

							if (supplement.getSupplementSuivi()) {

								SupplementInfo oldSupplement = getSupplement(supplement.getId_supplement(), listSupplementsSuivi);

								if (oldSupplement != null) {

									oldSupplement.setQuantity(oldSupplement.getQuantity() + supplement.getQuantity());
									oldSupplement.getSupplements().add(supplement);

								} else {

									// SupplementInfo ids are numbered from 0 within the current
									// order only, because id_supplement is local to this order's
									// pass.
									listSupplementsSuivi
											.add(new SupplementInfo(id_supplement++, supplement, appConfig.isShowAlias()));

								}

							}
						}

					}

				}

				System.out.println("+++++++++++++++++ listSupplementsSuivi : " + listSupplementsSuivi);

				// construire une ligne de commande

				buildLinesOrder(order);
				
				// Traitement des éléments si la commande est annulée

				if (order.getCanceled()) {

					ButtonOrder button_send = new ButtonOrder(order, height_element, width_node, "Supprimer la commande");
					button_send.getStyleClass().add("bg_00b894");
					button_send.setOnAction(mEventHandlerDeleteOrderAction);
					// l'ajout du "button_send" est réalisé après toutes les lignes de la commande.

					addElementOfPaneOrder(button_send, order.getId(), button_send.getPrefHeight());

				}
				else {

					// Boutons de fin de commande
					boolean close_order = false;
					GridPane pane_close_ready = new GridPane();
					pane_close_ready.setPrefWidth(width_node);
					pane_close_ready.setPrefHeight(height_close_ready);

					// Si la commande est "closed_later"

					if (type_orders.equals("closed_later")) {

						ButtonOrder button_send = new ButtonOrder(order, height_close_ready, width_node,
								"Rappeler la commande");
						button_send.getStyleClass().add("bg_00b894");
						button_send.getStyleClass().add("text_size_14");
						button_send.setOnAction(mEventHandlerRecallOrderAction);
						// l'ajout du "button_send" est réalisé après toutes les lignes de la commande.

						addElementOfPaneOrder(button_send, order.getId(), button_send.getPrefHeight());

					}
					// sinon s'il s'agit d'une commande "ready", "pending", "finished" ou "finished_later" :
					// fermer la commande
					else if ((order.getStatus().equals(READY) || order.getStatus().equals("pending") || order.getStatus().equals("finished")
							|| order.getStatus().equals("finished_later")) && type_orders.equals("finished")) {
						// Ajouter un bouton pour fermer la commande

						if (!order.getCanceled()) {

							close_order = true;

							ButtonOrder button_send = new ButtonOrder(order, height_close_ready, width_node * 0.5,
									"Fermer la commande");
							button_send.setTextAlignment(TextAlignment.CENTER);
							button_send.getStyleClass().add("bg_00b894");
							button_send.getStyleClass().add(size_action_order);
							button_send.setOnAction(mEventHandlerValidOrderAction);
							pane_close_ready.add(button_send, 0, 0);

						}
					}

					// Ajout du bouton pour rendre la commande "ready"
					double width_button_ready = close_order ? width_node * 0.5 : width_node;
					int column_boutton_ready = close_order ? 1 : 0;

					String text_ready = "";

					// The label is "call the courier" for UBER_EAT and DELIVERO, "inform the
					// client" for DELIVERY and "call the client" for every other type. It stays
					// empty when the type is null.
					if (order.getType() != null) {
						text_ready = (order.getType().equals(UBER_EAT) || order.getType().equals(DELIVERO))
								? CALL_DELIVERY
								: order.getType().equals(DELIVERY) ? INFORM_CLIENT : CALL_CLIENT;
					}

					ButtonOrder button_ready = new ButtonOrder(order, height_close_ready, width_button_ready, null);
					button_ready.setAlignment(Pos.CENTER);
					button_ready.setTextAlignment(TextAlignment.CENTER);

					GridPane paneReadyButton = new GridPane();
					Label labelReady = new Label(text_ready);
					labelReady.getStyleClass().add(size_action_order);
					labelReady.setTextAlignment(TextAlignment.CENTER);
					labelReady.setAlignment(Pos.CENTER);
					labelReady.setPrefHeight(height_close_ready);
					labelReady.setPrefWidth(width_button_ready);
					paneReadyButton.setPrefHeight(button_ready.getPrefHeight());
					paneReadyButton.setPrefWidth(button_ready.getPrefWidth());
					paneReadyButton.add(labelReady, 0, 0);
					button_ready.setGraphic(paneReadyButton);

					// The orange class marks an order not yet ready and the yellow class marks a
					// ready one. setOrderReady and validItem add the yellow class later without a
					// rebuild.
					if (!order.getStatus().equals(READY)) {
						button_ready.getStyleClass().add("bg_orange");
					} else {
						button_ready.getStyleClass().add("bg_yellow");
					}
					button_ready.getStyleClass().add(size_action_order);
					buttonsReady.put(order.getId(), button_ready);

					button_ready.getStyleClass().add("text_white");
					button_ready.setOnAction(mEventHandlerSetReadyOrderAction);

					pane_close_ready.add(button_ready, column_boutton_ready, 0);

					addElementOfPaneOrder(pane_close_ready, order.getId(), pane_close_ready.getPrefHeight());
					
					// Label : commande non payée

					if (!order.isPaid()) {

						Label order_no_paid = new Label();
						order_no_paid.setAlignment(Pos.CENTER);
						order_no_paid.setText("commande impayée");

						order_no_paid.getStyleClass().add("bg_red_orange");
						order_no_paid.getStyleClass().add("text_size_13");
						order_no_paid.getStyleClass().add("text_white");

						order_no_paid.setPrefWidth(width_node);
						order_no_paid.setPrefHeight(height_element);

						addElementOfPaneOrder(order_no_paid, order.getId(), order_no_paid.getPrefHeight());
						
					}

				}

				// Stores the last block under the same key scheme addElementOfPaneOrder uses. For
				// an order split twice, number_bloc_order is 2 and the final block goes under "id
				// 2".
				String key_order = (number_bloc_order == 0) ? String.valueOf(order.getId())
						: order.getId() + " " + number_bloc_order;

				paneOrder.setPrefHeight(height_bloc_order);
				paneOrder.setPrefWidth(width_node);
				map_panes.put(key_order, paneOrder);
				duplicates_orders.put(order.getId(), number_bloc_order);

			}
		}
	}

	protected void addElementOfPaneOrder(Node element, int order_id, double  height_elementOrder) {
		addElementOfPaneOrder(true, element, order_id, height_elementOrder);
	}
	/**
	 * Appends one row to the current block and splits the order when the column is full. If the
	 * column total plus the row would reach height_max, the current block is stored in map_panes
	 * and a new pane is started with this row. The column total then restarts at the row height,
	 * which places the new block at the top of the next column. When increase_height_orders is
	 * false the row grows only the block height, and that flag has no effect on the split paths.
	 */
	protected void addElementOfPaneOrder(boolean increase_height_orders, Node element, int order_id, double height_elementOrder) {

		double height_header = HEIGHT_HEADER_ORDER;

		if (height_bloc_orders + height_elementOrder >= height_max) {

			// eviter le cas où une boucle peut se former entre le bloc pane order de
			// référence et le autres
			if (height_bloc_order <= height_header) {

				// A block holding only its header is kept rather than stored, so an order is never
				// split into a header-only block. The column total restarts at this block's height
				// plus the row, for example 50 + 35 = 85.
				height_bloc_orders = height_bloc_order + height_elementOrder;
				height_bloc_order += height_elementOrder;

				paneOrder.add(element, 0, index_order++);
			} else {

				// Stores the filled block under the current key. With a 900 limit, a running total
				// of 880, a block of 150 and a 35 row, the block is stored as "42" (or "42 n"),
				// and the new block starts with 35 as both heights.
				paneOrder.setPrefHeight(height_bloc_order);
				paneOrder.setPrefWidth(width_node);

				String key_order = (number_bloc_order == 0) ? String.valueOf(order_id)
						: order_id + " " + number_bloc_order;
				map_panes.put(key_order, paneOrder);

				height_bloc_orders = height_elementOrder;
				height_bloc_order = height_elementOrder;

				// The new pane continues with the running row index and takes the next suffix, so
				// the following store uses key "id 1", then "id 2", and so on.
				paneOrder = new GridPane();
				paneOrder.getStyleClass().add("bg_white");
				paneOrder.add(element, 0, index_order++);
				number_bloc_order++;
			}
		} else {
			height_bloc_order += height_elementOrder;
			if (increase_height_orders)
				height_bloc_orders += height_elementOrder;

			paneOrder.add(element, 0, index_order++);

		}
	}

	/**
	 * Builds the 50 px header, split across the column width as 20% bipper or scheduled time, 25%
	 * customer name and number, and 55% type and elapsed minutes.
	 */
	protected GridPane addPaneTopOrder(OrderInfo order) {

		GridPane pane_top_order = new GridPane();
		pane_top_order.setAlignment(Pos.CENTER);
		pane_top_order.setPadding(new Insets(0, 5, 0, 0));
		pane_top_order.setPrefWidth(width_node);
		pane_top_order.setPrefHeight(HEIGHT_HEADER_ORDER);

		// The header is red for a recalled bipper on an order that is not closed, or for any order
		// with a delivery date later than its creation date.
		if ((order.getRecallBipper() && !order.getStatus().equals("closed")
				|| (order.getDelivery_date() != null && order.getDelivery_date().after(order.getCreated())))) {

			pane_top_order.getStyleClass().add("bg_red");

		} else if (order.getStatus() != null && !order.getStatus().equals("finished")) {

			// la couleur de l'entête de la commande dépend du type de la commande
			if (order.getType() != null) {

				// Orders that are not finished are coloured by type. An unknown type falls to
				// default and gets no colour class.
				switch (order.getType()) {

				case AT_SPOT:
					pane_top_order.getStyleClass().add("bg_0abde3");
					break;

				case TAKE_AWAY:
					pane_top_order.getStyleClass().add("bg_brown_c4884b");
					break;

				case UBER_EAT:
					pane_top_order.getStyleClass().add("bg_pastel_red");
					break;

				case DELIVERO:
					pane_top_order.getStyleClass().add("bg_ffb8b8");
					break;

				case DELIVERY:
					pane_top_order.getStyleClass().add("bg_6ab04c");
					break;

				case JUST_EAT:
					pane_top_order.getStyleClass().add("bg_violet");
					break;

				case DRIVE:
					pane_top_order.getStyleClass().add("bg_0abde3");
					break;

				case SMOOD:
					pane_top_order.getStyleClass().add("bg_yellow_sun");
					break;

				default:
					break;
				}

			}

		} else {
			// Reached when the status is null or "finished".
			pane_top_order.getStyleClass().add("bg_00b894");
		}

		// BIPPER

		GridPane pane_bipper = addPaneBipp_NumOrder(order, (pane_top_order.getPrefWidth() * 0.20),
				pane_top_order.getPrefHeight());

		// Partie temps et type

		GridPane pane_type_order = new GridPane();

		// The reference time is the closing date for a closed order that has one, otherwise the
		// current time, so a closed order shows a frozen duration.
		long time_order = order.getCreated().getTime();

		Date date_now = null;
		if (order.getStatus().equals("closed") && order.getClosedAt() != null) {
			date_now = order.getClosedAt();
		} else {
			date_now = new Date();
		}
		int time_elapsed = this.getTimeElapsed(time_order, date_now);

		// Type label and time label split this 55% area 65/35.
		pane_type_order.setPrefWidth(pane_top_order.getPrefWidth() * 0.55);
		pane_type_order.setPrefHeight(pane_top_order.getPrefHeight());
		Label label_type_order = new Label(order.getType() == null ? "" : order.getType().toUpperCase());
		label_type_order.setAlignment(Pos.CENTER_RIGHT);
		label_type_order.getStyleClass().add("text_white");
		label_type_order.getStyleClass().add(size_type_order);
		label_type_order.setPrefWidth(pane_type_order.getPrefWidth() * 0.65);
		label_type_order.setPrefHeight(pane_type_order.getPrefHeight());

		Label label_time_elapsed = new Label();
		label_time_elapsed.setWrapText(true);
		label_time_elapsed.setAlignment(Pos.CENTER_RIGHT);
		label_time_elapsed.setPrefWidth(pane_type_order.getPrefWidth() * 0.35);
		label_time_elapsed.setPrefHeight(pane_type_order.getPrefHeight());

		pane_type_order.add(label_type_order, 0, 0);

		// For a scheduled order the time label shows the planned time instead of elapsed minutes.
		// It is not added to the type pane but placed in header column 0 in place of the bipper,
		// and it is not registered in nodesTime.
		if (order.getDelivery_date() != null && order.getDelivery_date().after(order.getCreated())) {

			label_time_elapsed.setText("Prévue à " +  Utils.timeFormatter.format(order.getDelivery_date()));
			label_time_elapsed.getStyleClass().add("text_size_11");
			label_time_elapsed.setAlignment(Pos.CENTER);
			label_time_elapsed.setTextAlignment(TextAlignment.CENTER);

			label_time_elapsed.getStyleClass().add("text_red");
			label_time_elapsed.getStyleClass().add("bg_white");

			label_time_elapsed.setPrefHeight(pane_type_order.getPrefHeight() * 0.8);

			pane_type_order.setHgap(3);

		} else {

			// Running orders show whole minutes, and the label is registered in nodesTime under
			// the order id.
			label_time_elapsed.getStyleClass().add(size_type_order);
			label_time_elapsed.setText(time_elapsed + "min");
			label_time_elapsed.getStyleClass().add("text_white");
			nodesTime.put(order.getId(), label_time_elapsed);
			pane_type_order.add(label_time_elapsed, 1, 0);
			pane_type_order.setAlignment(Pos.CENTER_RIGHT);

		}

		// Numero de la commande et nom du client

		StringBuilder num_order = new StringBuilder();

		// The customer name, when present, goes on its own first line above "#" and the order
		// number.
		if (order.getName_customer() != null && !order.getName_customer().isEmpty()) {

			num_order.append(order.getName_customer());
			num_order.append("\n");

		}
		num_order.append("#");
		num_order.append(order.getNumOrder(appConfig.isAddHourToNumberOrder()));

		Label label_num = new Label(num_order.toString());

		label_num.setAlignment(Pos.CENTER_RIGHT);
		label_num.setTextAlignment(TextAlignment.CENTER);

		// Online orders use the separate size class set by initializer, which is smaller than the
		// regular number size.
		if (order.getNumero_online_order() != null) {

			label_num.getStyleClass().add(size_num_order_online);

		} else {

			label_num.getStyleClass().add(size_num_order);

		}

		label_num.setPrefWidth((pane_top_order.getPrefWidth() * 0.25));
		label_num.setPrefHeight(pane_top_order.getPrefHeight());

		// Column 0 shows either the scheduled time or the bipper pane, never both.
		if (order.getDelivery_date() != null && order.getDelivery_date().after(order.getCreated())) {

			pane_top_order.add(label_time_elapsed, 0, 0);
		} else {
			pane_top_order.add(pane_bipper, 0, 0);

		}
		pane_top_order.add(label_num, 1, 0);
		pane_top_order.add(pane_type_order, 2, 0);

		return pane_top_order;
	}

	/**
	 * Whole minutes between the creation time and the reference date, truncated toward zero. For
	 * example, 125000 ms gives 2 and -90000 ms gives -1, then the value is cast to int.
	 */
	public int getTimeElapsed(long time_order, Date date_now) {

		long diff = date_now.getTime() - time_order;

		long minutes = TimeUnit.MILLISECONDS.toMinutes(diff);

		return (int) minutes;

	}

	/**
	 * Fills the left header cell with a kitchen number or a bipper number.
	 */
	protected GridPane addPaneBipp_NumOrder(OrderInfo order, double prefWidth, double prefHeight) {

		GridPane pane_bipper = new GridPane();
		pane_bipper.setPrefWidth(prefWidth);
		pane_bipper.setPrefHeight(prefHeight);

		Label label_bipp_numOrder = new Label();
		// UBER_EAT and DELIVERO always show the kitchen number, JUST_EAT shows it only when it is
		// non-zero, and every other type shows "BIP" with the bipper number.
		if (order.getType() != null && (order.getType().equals(UBER_EAT) || order.getType().equals(DELIVERO)
				|| (order.getType().equals(JUST_EAT) && order.getNumOrderKitchen() != 0))) {

			label_bipp_numOrder.setText("N° " + String.valueOf(order.getNumOrderKitchen()));
		} else {

			label_bipp_numOrder.setText("BIP " + String.valueOf(order.getBipper()));
		}

		label_bipp_numOrder.setAlignment(Pos.CENTER);
		label_bipp_numOrder.setPrefWidth(pane_bipper.getPrefWidth());
		label_bipp_numOrder.setPrefHeight(pane_bipper.getPrefHeight());
		label_bipp_numOrder.getStyleClass().add(size_bipper);
		label_bipp_numOrder.getStyleClass().add("text_white");

		pane_bipper.add(label_bipp_numOrder, 0, 0);

		return pane_bipper;
	}

	/**
	 * Stable partition of the order's lines into those served "now" (case-insensitive) and all
	 * others, each group keeping its original relative order.
	 */
	protected List<LineOrder> sortLinesByTimeOrder(OrderInfo order) {

		List<LineOrder> lines = new ArrayList<>();
		List<LineOrder> lines_sp = new ArrayList<>();
		List<LineOrder> lines_emp = new ArrayList<>();

		for (LineOrder line : order.getLineOrderCollection()) {

			// Lines without their own type inherit the order's type. This changes the line objects
			// in place.
			if (line.getTypeOrder() == null) {
				line.setTypeOrder(order.getType());
			}

			// A null time-served value lands in the second group.
			if (line.getTimeServed() != null && line.getTimeServed().equalsIgnoreCase("now")) {

				lines_sp.add(line);

			} else {

				lines_emp.add(line);

			}
		}

		// d'abord les lignes servies maintenant, puis les autres
		lines.addAll(lines_sp);

		lines.addAll(lines_emp);

		return lines;
	}

	/**
	 * Subclasses draw the order's lines into paneOrder, normally through addElementOfPaneOrder and
	 * addPaneSupplement, and may use listSupplementsSuivi, which is filled just before this call.
	 */
	protected abstract void buildLinesOrder(OrderInfo order);

	//////////////////////////// Actions ///////////////////////////////////

	// supprimer une commande
	private EventHandler mEventHandlerDeleteOrderAction = new EventHandler<ActionEvent>() {

		@Override
		public void handle(ActionEvent event) {

			// The handler is only attached to ButtonOrder instances, so the cast relies on that.
			ButtonOrder mButtonSource = (ButtonOrder) event.getSource();

			if (mButtonSource != null) {

				if (mButtonSource.getOrder() != null) {

					deleteOrder(mButtonSource.getOrder());

				}
			}
		}
	};

	/**
	 * The local copy is removed first through the property change event, so the screen updates at
	 * once. The server call then runs on a new thread so the UI thread does not wait for it.
	 */
	private void deleteOrder(OrderInfo order) {

		// supprimer la commande du locale

		loadLocal(order);

		// supprimer la commande dans le serveur

		new Thread(() -> {
			orderService.deleteOrder(order);
		}).start();

	}

	private void loadLocal(OrderInfo order) {

		// Firing with a null old value makes PropertyChangeSupport deliver the event every time,
		// even for the same order twice.
		support.firePropertyChange(LOAD_ORDERS_LOCAL_EVT, null, order);

	}

	// rappeller une commande
	private EventHandler mEventHandlerRecallOrderAction = new EventHandler<ActionEvent>() {

		@Override
		public void handle(ActionEvent event) {

			ButtonOrder mButtonSource = (ButtonOrder) event.getSource();

			if (mButtonSource != null) {
				if (mButtonSource.getOrder() != null) {

					recallOrder(mButtonSource.getOrder());

				}
			}
		}
	};

	/**
	 * Runs on the calling thread, which is the JavaFX thread when triggered from the button.
	 */
	private void recallOrder(OrderInfo order) {

		orderService.recallOrder(order);

	}

	// Valider une commande
	private EventHandler mEventHandlerValidOrderAction = new EventHandler<ActionEvent>() {

		@Override
		public void handle(ActionEvent event) {

			ButtonOrder mButtonSource = (ButtonOrder) event.getSource();

			if (mButtonSource != null) {
				if (mButtonSource.getOrder() != null) {

					validOrder(mButtonSource.getOrder());

				}
			}
		}
	};

	/**
	 * Removes the order locally, then maps its status to a server update on a single-thread
	 * executor: "pending" is closed through closeOrder, "finished" and "ready" become "closed",
	 * and "finished_later" becomes "closed_later".
	 */
	private void validOrder(OrderInfo order) {

		loadLocal(order);

		// enregistrer la modification dans le serveur

		ExecutorService exec = Executors.newSingleThreadExecutor();
		exec.execute(new Runnable() {

			@Override
			public void run() {

				if (order.getStatus() != null) {

					try {

						// Any other status changes nothing here, but the stats call below still
						// runs.
						switch (order.getStatus()) {

						case "pending":

							orderService.closeOrder(order, true);
							break;

						case "finished":

							orderService.changeStatusOrder(order, "closed");
							break;

						case READY:

							orderService.changeStatusOrder(order, "closed");
							break;
						case "finished_later":

							orderService.changeStatusOrder(order, "closed_later");
							break;

						default:

						}

						// Statistics are sent to the configured cashier address only when online
						// stats are enabled, after the status change above.
						if (appConfig.isStats_online()) {

							orderService.sendCloseOrder(order, appConfig.getAddressIpCaisse());

						}

					} catch (IOException ex) {

						LogToFile.log("severe", ex.getMessage(), ex);

					}

				}

			}
		});
		// shutdown lets the already submitted task finish and then ends the worker thread.
		exec.shutdown();

	}

	// Prête une commande si elle n'est pas prête
	private EventHandler mEventHandlerSetReadyOrderAction = new EventHandler<ActionEvent>() {

		@Override
		public void handle(ActionEvent event) {
			ButtonOrder mButtonSource = (ButtonOrder) event.getSource();
			if (mButtonSource != null && mButtonSource.getOrder() != null) {

				setOrderReady(mButtonSource.getOrder(), mButtonSource);

			}
		}
	};

	/**
	 * Version used by the ready button on the UI thread. It marks the order ready and recolours
	 * the button immediately, then starts the call-screen, stats and SMS notifications, each on
	 * its own executor, so one failure does not block the others.
	 */
	private void setOrderReady(OrderInfo order, ButtonOrder button_ready) {

		// changer l'état de la commande :

		if (order.getStatus() != null && !order.getStatus().equals("ready")) {

			// An order already "ready" is not sent again, but the notifications below are still
			// sent on every click.
			orderService.readyOrder(order, "ready");

			button_ready.getStyleClass().add("bg_yellow");
		}

		// The call screen is notified if at least one of the two addresses is set and a port is
		// configured.
		if ((appConfig.getScreenCallIp() != null && !appConfig.getScreenCallIp().isEmpty())
				|| (appConfig.getScreenCallIp2() != null && !appConfig.getScreenCallIp2().isEmpty())) {

			if (appConfig.getScreenCallPort() != null && !appConfig.getScreenCallPort().isEmpty()) {

				ExecutorService exec = Executors.newSingleThreadExecutor();
				exec.execute(new Runnable() {

					@Override
					public void run() {

						try {

							orderService.callServiceSendOrder(order, appConfig);

						} catch (Exception ex) {

							LogToFile.log("severe", ex.getMessage(), ex);

						}

					}
				});
				exec.shutdown();

			}

		}

		if (appConfig.isStats_online() && appConfig.getAddressIpCaisse() != null) {

			ExecutorService exec = Executors.newSingleThreadExecutor();
			exec.execute(new Runnable() {

				@Override
				public void run() {
					try {
						orderService.sendCallClient(order, appConfig.getAddressIpCaisse());
					} catch (IOException ex) {
						LogToFile.log("severe", ex.getMessage(), ex);
					}

				}
			});
			exec.shutdown();
		}

		// SMS is sent only for on-site, take-away and delivery orders. sendSms checks the customer
		// phone.
		if (appConfig.isSendSms() && order != null && order.getType() != null
				&& (order.getType().equals(AT_SPOT) || order.getType().equals(TAKE_AWAY) || order.getType().equals(DELIVERY))) {

			ExecutorService exec = Executors.newSingleThreadExecutor();
			exec.execute(new Runnable() {

				@Override
				public void run() {

					sendSms(order);

				}
			});
			exec.shutdown();

		}
	}

	/**
	 * Linear search by supplement id. Returns the first match or null, which buildPane reads as
	 * the signal to create a new group.
	 */
	protected SupplementInfo getSupplement(int id_supplement, List<SupplementInfo> supplements) {

		for (SupplementInfo supplement : supplements) {
			if (id_supplement == supplement.getId_supplement()) {
				return supplement;
			}
		}

		return null;
	}

	// position horizontale du popup selon la colonne de la commande
	protected double getXModal(int column) {
		// Places the popup in a column beside the one holding the order. With three columns of 640
		// px, column 0 gives x 640, column 1 gives 1280 and column 2 gives 640. With two columns,
		// column 1 gives 0. Any other column falls through and gives 0.
		double x_modal = 0.0;

		switch (column) {

		case 0:

			x_modal = width_node;

			break;

		case 1:

			x_modal = appConfig.getNumberColumn() == 2 ? 0.0 : width_node * 2;

			break;

		case 2:

			x_modal = appConfig.getNumberColumn() == 2 ? 0.0 : width_node;

			break;
		}

		return x_modal;
	}

	/**
	 * Keeps the popup bottom within 90% of the screen height. With a 1000 px screen, y_order 700
	 * and a 300 px popup, 900 - 700 = 200 is not more than 300, so y becomes 600.
	 */
	protected double getYModal(double y_order, double height_modal) {
		double y_modal = 0.0;

		if ((Utils.getSize().getHeight() * 0.90) - y_order > height_modal) {

			y_modal = y_order;
		}

		else {
			y_modal = (Utils.getSize().getHeight() * 0.90) - height_modal;
		}

		return y_modal;
	}

	/**
	 * Safe to call before any popup exists, because mOrderPopUp starts as null.
	 */
	protected void closePopUpDetailProduct() {

		if (mOrderPopUp != null) {

			mOrderPopUp.hide();

		}

	}

	/**
	 * Attaches the product, the order and the current column height to each clickable pane, then
	 * installs the shared detail handler that reads them back.
	 */
	protected void addActionDetailProduct(HashMap<GridPane, Product> detailProducts, OrderInfo order) {

		for (GridPane button_detailProduct : detailProducts.keySet()) {

			button_detailProduct.getProperties().put("product", detailProducts.get(button_detailProduct));
			// The running column height at the moment of the call is stored and later used as the
			// popup y position, so it reflects where the order sat while the blocks were built.
			button_detailProduct.getProperties().put("height_bloc_orders", height_bloc_orders);
			button_detailProduct.getProperties().put("order", order);

			button_detailProduct.setOnMouseClicked(mEventHandlerDetailProduct);

		}

	}

	/**
	 * Opens the detail popup for a product and marks click_valid_product.
	 */
	protected EventHandler mEventHandlerDetailProduct = new EventHandler<MouseEvent>() {

		@Override
		public void handle(MouseEvent event) {

			GridPane buttonSource = (GridPane) event.getSource();

			if (buttonSource != null) {

				if (buttonSource.getProperties().get("product") != null) {

					click_valid_product = true;

					// Relies on a "paneItem" property whose grandparent node carries a "column"
					// property, and on the "height_bloc_orders" property being a Double. Otherwise
					// the casts fail.
					GridPane paneItem = (GridPane) buttonSource.getProperties().get("paneItem");

					int column = (Integer) paneItem.getParent().getParent().getProperties().get("column");

					OrderInfo order = (OrderInfo) buttonSource.getProperties().get("order");
					double y_order = (Double) buttonSource.getProperties().get("height_bloc_orders");

					GridPane paneBackGround = buttonSource.getProperties().get("paneBackGround") != null
							? (GridPane) buttonSource.getProperties().get("paneBackGround")
							: null;

					detailProduct((Product) buttonSource.getProperties().get("product"), column, y_order, order, paneBackGround);
				}

			}
		}
	};
	/**
	 * Toggles one product from the detail popup. A single click on an unvalidated product
	 * validates it, and a double-click event on a validated product cancels the validation.
	 */
	protected EventHandler mEventHandlerValidProduct = new EventHandler<MouseEvent>() {

		@Override
		public void handle(MouseEvent event) {

			GridPane buttonSource = (GridPane) event.getSource();

			if (buttonSource != null) {

				if (buttonSource.getProperties().get("product") != null
						&& buttonSource.getProperties().get("order") != null) {

					Product product = (Product) buttonSource.getProperties().get("product");

					OrderInfo order = (OrderInfo) buttonSource.getProperties().get("order");

					GridPane paneBackGround = buttonSource.getProperties().get("paneBackGround") != null
							? (GridPane) buttonSource.getProperties().get("paneBackGround")
							: null;

					// The target state is the opposite of the current one, so each branch runs
					// only for the matching current state.
					boolean valid = !product.isValid();

					// The model and colours change on the UI thread. Persistence runs in the
					// background, and order_valid is computed beforehand so the worker marks the
					// order ready only if validating this product completed it.
					if (event.getClickCount() == 1 && valid) {

						product.setValid(valid);
						order.setValidProduct(product.getId(), valid);
						boolean order_valid = order.isValid();

						// changerCss

						validItem(paneBackGround, order, order_valid);

						ExecutorService exec = Executors.newSingleThreadExecutor();
						exec.execute(new Runnable() {

							@Override
							public void run() {

								lineService.validProducts(product.getLines(), product.getItems(), order, valid, !show_hidden_lines);

								if (order_valid) {

									setOrderReady(order);

								}
							}
						});
						exec.shutdown();

					}
					// Annuler la validaton du produit

					if (event.getClickCount() == 2 && !valid) {

						// Restores the neutral background. The contains checks keep the class list
						// free of duplicates.
						if (paneBackGround != null) {

							if (paneBackGround.getStyleClass().contains("bg_green")) {

								paneBackGround.getStyleClass().remove("bg_green");
							}

							if (!paneBackGround.getStyleClass().contains("bg_transparent")) {

								paneBackGround.getStyleClass().add("bg_transparent");

							}

						}

						// Cancelling closes the popup and persists the change, but does not undo
						// the order's ready status.
						product.setValid(valid);
						order.setValidProduct(product.getId(), valid);

						closePopUpDetailProduct();

						ExecutorService exec = Executors.newSingleThreadExecutor();

						exec.execute(new Runnable() {

							@Override
							public void run() {

								lineService.validProducts(product.getLines(), product.getItems(), order, valid, !show_hidden_lines);

							}
						});
						exec.shutdown();
					}
				}
			}

		}
	};

	/**
	 * Blocking version with no UI work, called from the worker threads of the validation handlers.
	 * It performs the same status change and notifications as the button version, one after
	 * another on the calling thread, and each failure is logged.
	 */
	protected void setOrderReady(OrderInfo order) {

		if (order.getStatus() != null && !order.getStatus().equals("ready")) {

			orderService.readyOrder(order, "ready");

		}

		if ((appConfig.getScreenCallIp() != null && !appConfig.getScreenCallIp().isEmpty())
				|| (appConfig.getScreenCallIp2() != null && !appConfig.getScreenCallIp2().isEmpty())) {

			if (appConfig.getScreenCallPort() != null && !appConfig.getScreenCallPort().isEmpty()) {

				try {

					orderService.callServiceSendOrder(order, appConfig);

				} catch (Exception ex) {

					LogToFile.log("severe", ex.getMessage(), ex);

				}

			}

		}
		if (appConfig.isStats_online() && appConfig.getAddressIpCaisse() != null) {

			try {

				orderService.sendCallClient(order, appConfig.getAddressIpCaisse());

			} catch (IOException ex) {

				LogToFile.log("severe", ex.getMessage(), ex);

			}
		}

		if (appConfig.isSendSms() && order != null && order.getType() != null
				&& (order.getType().equals(AT_SPOT) || order.getType().equals(TAKE_AWAY) || order.getType().equals(DELIVERY))) {

			sendSms(order);

		}
	}

	/**
	 * Shows a validated item in green. When order_valid is true, it also adds the yellow class to
	 * the order's ready button, if that order has one in this build. The detail popup is closed in
	 * every case.
	 */
	protected void validItem(GridPane paneBackGround, OrderInfo order, boolean order_valid) {

		// changerCss
		if (paneBackGround != null) {

			if (!paneBackGround.getStyleClass().contains("bg_green")) {

				paneBackGround.getStyleClass().add("bg_green");
			}

			if (paneBackGround.getStyleClass().contains("bg_transparent")) {

				paneBackGround.getStyleClass().remove("bg_transparent");

			}

		}

		if (order_valid) {

			if (buttonsReady.get(order.getId()) != null) {

				Button button_ready = buttonsReady.get(order.getId());
				button_ready.getStyleClass().add("bg_yellow");
			}
		}

		closePopUpDetailProduct();
	}

	/**
	 * Builds a detail pane for the product, lets its ready button validate the product through
	 * mEventHandlerValidProduct, and shows it in a popup placed by getXModal and getYModal.
	 */
	public void detailProduct(Product product, int column, double y_order, OrderInfo order,
			GridPane paneBackGroundProduct) {

		PaneDetailOrder paneDetailOrder = new PaneDetailOrder().appConfig(appConfig).product(product).buildItem();

		GridPane buttonReady = paneDetailOrder.getButtonReady();

		if (buttonReady != null) {

			buttonReady.getProperties().put("order", order);
			buttonReady.getProperties().put("product", product);
			buttonReady.getProperties().put("paneBackGround", paneBackGroundProduct);

			buttonReady.setOnMouseClicked(mEventHandlerValidProduct);

		}

		// Popup height is the pane's own height plus 10% of a column width. With 480 px columns,
		// that is 48 px added.
		double heightPaneDetailOrder = paneDetailOrder.getHeightDetailOrder()
				+ ((Utils.getSize().getWidth() / appConfig.getNumberColumn()) * 0.1);

		double x_modal = getXModal(column);
		double y_modal = getYModal(y_order, heightPaneDetailOrder);

		// The popup is created once and reused for later products until initPopUp clears it.
		if (mOrderPopUp == null){
			mOrderPopUp = new OrderPopUp();
		}
		mOrderPopUp.createPopup(paneDetailOrder);

		mOrderPopUp.showPopupMessage(stage, x_modal, y_modal);
	}

	// valider un supplément
	protected EventHandler mEventHandlerValidSupplement = new EventHandler<MouseEvent>() {

		@Override
		public void handle(MouseEvent event) {

			// Same toggle rules as the product handler, applied to a grouped tracked supplement.
			// Persisting goes through every Supplement merged into the group.
			GridPane buttonSource = (GridPane) event.getSource();

			if (buttonSource != null) {

				if (buttonSource.getProperties().get("supplement") != null
						&& buttonSource.getProperties().get("order") != null) {

					SupplementInfo supplement = (SupplementInfo) buttonSource.getProperties().get("supplement");

					OrderInfo order = (OrderInfo) buttonSource.getProperties().get("order");

					GridPane paneBackGround = buttonSource.getProperties().get("paneBackGround") != null
							? (GridPane) buttonSource.getProperties().get("paneBackGround")
							: null;

					// A single click validates an unvalidated group and may make the order ready.
					// A double-click event on a validated group cancels it and closes the popup.
					boolean valid = !supplement.isValid();

					if (event.getClickCount() == 1 && valid) {

						supplement.setValid(valid);
						order.setValidSupplement(supplement.getId(), valid);
						boolean order_valid = order.isValid();

						// changerCss

						validItem(paneBackGround, order, order_valid);

						ExecutorService exec = Executors.newSingleThreadExecutor();
						exec.execute(new Runnable() {

							@Override
							public void run() {

								lineService.validSupplements(supplement.getSupplements(), order, valid);

								if (order_valid) {

									setOrderReady(order);

								}

							}
						});
						exec.shutdown();

					}

					// Annuler la validaton du supplément
					
					if (event.getClickCount() == 2 && !valid) {

						if (paneBackGround != null) {

							if (paneBackGround.getStyleClass().contains("bg_green")) {

								paneBackGround.getStyleClass().remove("bg_green");
							}

							if (!paneBackGround.getStyleClass().contains("bg_transparent")) {

								paneBackGround.getStyleClass().add("bg_transparent");

							}

						}

						supplement.setValid(valid);
						order.setValidSupplement(supplement.getId(), valid);

						closePopUpDetailProduct();

						ExecutorService exec = Executors.newSingleThreadExecutor();

						exec.execute(new Runnable() {

							@Override
							public void run() {

								lineService.validSupplements(supplement.getSupplements(), order, valid);

							}
						});
						exec.shutdown();
					}

				}
			}

		}
	};

	/**
	 * Toggles a line from a plain Button that carries the line in its "line" property and,
	 * optionally, its text label in "label_text".
	 */
	protected EventHandler mEventHandlerValidLineAction = new EventHandler<ActionEvent>() {

		@Override
		public void handle(ActionEvent event) {

			Button mButtonSource = (Button) event.getSource();

			if (mButtonSource != null) {

				if (mButtonSource.getProperties().get("line") != null) {
					LineOrder line = (LineOrder) mButtonSource.getProperties().get("line");

					validLine(line, mButtonSource);

				}
			}
		}
	};

	/**
	 * Flips the line, recolours its label, then persists the change in the background.
	 */
	protected void validLine(LineOrder line, Button mButtonSource) {
		boolean valid = !line.isValid();

		line.setValid(valid);

		OrderInfo order = line.getIdOrder();

		// Evaluated after the toggle, so order.isValid() already includes this line. The order is
		// marked ready only when change_state_order is set and the line was just validated.
		boolean order_valid = change_state_order && valid && order != null && order.isValid();

		Label label_text = (Label) mButtonSource.getProperties().get("label_text");

		setLabelTextCss(label_text, valid);

		ExecutorService exec = Executors.newSingleThreadExecutor();
		exec.execute(new Runnable() {

			@Override
			public void run() {
				lineService.validLine(line, valid);

				if (order_valid)
					setOrderReady(order);
			}
		});
		exec.shutdown();

	}

	/**
	 * Packs the untracked supplements into rows of names joined by "+", one row of height_element
	 * per packed string, each added through addElementOfPaneOrder so it can split the order.
	 */
	protected void addPaneSupplement(List<Supplement> supplements, int order_id, boolean show_image_product) {
		List<String> final_supplement = new ArrayList<>();
		List<String> text_supplement = new ArrayList<>();

		// An image column takes 3 characters of the limit. With a limit of 30 and an image, rows
		// hold at most 27 name characters, not counting the "+" separators.
		int max_length_supplement_local = show_image_product ?  max_length_supplement - 3 : max_length_supplement;

		for (Supplement supplement : supplements) {

			if (!supplement.getSupplementSuivi()) {
			
				// The first name of a row is always accepted, even if it is longer than the limit.
				// Example with a limit of 27: lengths 5 and 6 total 11 and share a row, then a
				// 17-character name gives 28 and starts a new row.
				if (text_supplement.isEmpty() || lengthList(text_supplement) + supplement.printName(appConfig.isShowAlias()).length() <= max_length_supplement_local) {
	
					text_supplement.add(supplement.printName(appConfig.isShowAlias()));
	
				} else {
	
					final_supplement.add(getStringList(text_supplement));
					text_supplement.clear();
					text_supplement.add(supplement.printName(appConfig.isShowAlias()));
	
				}
			}
		}

		// enregistrer ce qui reste dans la liste text_supplement

		if (text_supplement.size() > 0) {
			// Flushes the last partial row, which is left over whenever the list was not empty.
			final_supplement.add(getStringList(text_supplement));
		}

		for (String supplement : final_supplement) {

			GridPane paneSupplement = new GridPane();
			paneSupplement.setAlignment(Pos.CENTER_LEFT);
			paneSupplement.setPrefWidth(width_node);
			paneSupplement.setPrefHeight(height_element);

			Label supplement_label = new Label(supplement.toUpperCase());
			supplement_label.getStyleClass().add(size_text);
			supplement_label.setPadding(new Insets(0, 0, 0, 0));
			supplement_label.setPrefWidth(paneSupplement.getPrefWidth());

			// With an image, a 40 px empty label indents the text under the product image column.
			if (show_image_product) {

				supplement_label.setPrefWidth(paneSupplement.getPrefWidth() - 40);
				supplement_label.setPrefHeight(paneSupplement.getPrefHeight());
				Label label_empty = new Label();
				label_empty.setPrefHeight(paneSupplement.getPrefHeight());
				label_empty.setPrefWidth(40);

				paneSupplement.add(label_empty, 0, 0);
				paneSupplement.add(supplement_label, 1, 0);

			} else {

				supplement_label.setPrefHeight(paneSupplement.getPrefHeight());
				paneSupplement.add(supplement_label, 0, 0);

			}

			addElementOfPaneOrder(paneSupplement, order_id, paneSupplement.getPrefHeight());

		}

	}

	/**
	 * Joins names with "+", for example ["SAUCE", "CHEESE"] gives "SAUCE+CHEESE".
	 */
	private String getStringList(List<String> supplements) {
		String[] tabSupplement = new String[supplements.size()];
		tabSupplement = supplements.toArray(tabSupplement);

		return String.join("+", tabSupplement);
	}

	/**
	 * Sum of the name lengths only. The separators added by getStringList are not counted.
	 */
	private int lengthList(List<String> supplements) {
		int length = 0;

		for (String supplement : supplements) {

			length += supplement.length();

		}

		return length;
	}

	/**
	 * Chooses text size classes and length limits from the screen width (below 1000 px is narrow)
	 * and the column count (two or fewer is wide). For example, 1920 px and 4 columns give
	 * width_node 480, length_product 21, max_length_supplement 30 and size_text "text_size_12".
	 */
	private void initializer() {

		double width_screen = Utils.getSize().width;

		if (width_screen < 1000) {

			max_length_supplement = 22;
			size_date = "text_size_10";

		} else {

			max_length_supplement = 30;
			size_date = "text_size_14";
		}

		number_column = appConfig.getNumberColumn();
		width_node = Utils.getSize().getWidth() / number_column;

		if (number_column <= 2) {

			size_text = "text_size_13";

			if (width_screen < 1000) {

				length_product = 30;
				size_action_order = "text_size_12";
				size_num_order = "text_size_14";
				size_type_order = "text_size_13";
				size_num_order_online = "text_size_12";
				size_bipper = "text_size_12";

			} else {
				length_product = 35;
				size_action_order = "text_size_14";
				size_num_order = "text_size_16";
				size_type_order = "text_size_13";
				size_num_order_online = "text_size_14";
				size_bipper = "text_size_13";
			}

		} else {

			size_text = "text_size_12";

			if (width_screen < 1000) {

				length_product = 18;
				size_action_order = "text_size_9";
				size_num_order = "text_size_12";
				size_type_order = "text_size_10";
				size_num_order_online = "text_size_8";
				size_bipper = "text_size_10";

			} else {

				length_product = 21;

				size_action_order = "text_size_13";
				size_num_order = "text_size_14";
				size_type_order = "text_size_13";
				size_num_order_online = "text_size_11";
				size_bipper = "text_size_12";

			}

		}

		// The SMS service exists only when SMS is enabled. sendSms is reached only through
		// isSendSms checks, so it never runs without it.
		if (appConfig.isSendSms()) {
			mSmsService = SmsService.getInstance(appConfig);
		}
	}

	/**
	 * Returns the live map, which the next buildPane clears and refills.
	 */
	public LinkedHashMap<String, GridPane> getMap_panes() {
		return map_panes;
	}

	/**
	 * Returns the live map. Together with map_panes it tells a caller how many keys each order
	 * uses.
	 */
	public HashMap<Integer, Integer> getDuplicates_orders() {

		return duplicates_orders;

	}

	/**
	 * Estimates the comment height from the width of a Text node with the same content, one
	 * height_element per line.
	 */
	protected void addPaneComment(String comment, OrderInfo order) {

		GridPane paneComment = new GridPane();

		Text mTextComment = new Text("Commentaire : " + comment);
		double width_text = mTextComment.getBoundsInLocal().getWidth();
		// Lines are rounded up. With text 900 px wide in a 480 px column, ceil(1.875) gives 2
		// lines, so the row is 70 px high.
		int number_lines = (int) Math.ceil(width_text / width_node);

		Label label_comment = new Label("Commentaire :" + comment);
		label_comment.setWrapText(true);
		label_comment.setPrefHeight(height_element * number_lines);
		label_comment.setPrefWidth(width_node);

		label_comment.getStyleClass().add(size_text);

		paneComment.add(label_comment, 0, 0);
		paneComment.setPrefWidth(width_node);
		paneComment.setPrefHeight(height_element * number_lines);

		addElementOfPaneOrder(paneComment, order.getId(), paneComment.getPrefHeight());

	}

	public OrderPopUp getmOrderPopUp() {
		return mOrderPopUp;
	}

	/**
	 * Reads the raw Supplement, the order id and the optional "text_option" label from the source
	 * node's properties. The "idOrder" property must be an Integer.
	 */
	protected EventHandler mEventHandlerValidSupplementAction = new EventHandler<ActionEvent>() {
		@Override
		public void handle(ActionEvent event) {

			Node mButtonSource = (Node) event.getSource();
			if (mButtonSource != null) {
				if (mButtonSource.getProperties().get("supplement") != null
						&& mButtonSource.getProperties().get("idOrder") != null) {
					Supplement supplement = (Supplement) mButtonSource.getProperties().get("supplement");
					int idOrder = (Integer) mButtonSource.getProperties().get("idOrder");
					Label label_text = (Label) mButtonSource.getProperties().get("text_option");

					changeStatusSupplement(supplement, idOrder, label_text);
				}
			}
		}
	};

	/**
	 * Flips the supplement, recolours its label at once, and persists the change with the order id
	 * on a background thread.
	 */
	private void changeStatusSupplement(Supplement supplement, int idOrder, Label label_text) {

		boolean valid = !supplement.isValid();

		supplement.setValid(valid);

		setLabelTextCss(label_text, valid);

		ExecutorService exec = Executors.newSingleThreadExecutor();
		exec.execute(new Runnable() {

			@Override
			public void run() {

				lineService.changeStatusSupplement(supplement, valid, idOrder);

			}
		});
		exec.shutdown();

	}

	/**
	 * Valid items get the green background with white text, and unvalidated items get the
	 * transparent background with black text. Each class is added or removed only when needed, so
	 * repeated toggles keep each class at most once. A null label is ignored.
	 */
	private void setLabelTextCss(Label label_text, boolean valid) {
		if (label_text != null) {
			if (valid) {
				if (!label_text.getStyleClass().contains("bg_green")) {
					label_text.getStyleClass().add("bg_green");
				}
				if (label_text.getStyleClass().contains("bg_transparent")) {
					label_text.getStyleClass().remove("bg_transparent");
				}
				if (!label_text.getStyleClass().contains("text_white")) {
					label_text.getStyleClass().add("text_white");
				}
				if (label_text.getStyleClass().contains("text_black")) {
					label_text.getStyleClass().remove("text_black");
				}

			} else {
				if (!label_text.getStyleClass().contains("bg_transparent")) {
					label_text.getStyleClass().add("bg_transparent");
				}
				if (label_text.getStyleClass().contains("bg_green")) {
					label_text.getStyleClass().remove("bg_green");
				}
				if (label_text.getStyleClass().contains("text_white")) {
					label_text.getStyleClass().remove("text_white");
				}
				if (!label_text.getStyleClass().contains("text_black")) {
					label_text.getStyleClass().add("text_black");
				}

			}
		}
	}

	/**
	 * Sends nothing unless the type is one of the three listed and a non-blank phone number is
	 * present.
	 */
	private void sendSms(OrderInfo order) {
		/*
		 * Envoyer un sms si :
		 * * type = sur place ou à emporter et phone client est défini
		 * * type = Livraison, phone client est défini
		 */
		if (order != null && order.getType() != null && (order.getType().equals(AT_SPOT) ||
				order.getType().equals(TAKE_AWAY) || order.getType().equals(DELIVERY)) &&
				order.getPhone_customer() != null && !order.getPhone_customer().trim().isEmpty()) {
			
			String message = "Votre commande ";
			// On-site and take-away customers are told the order is ready for pickup, and delivery
			// customers are told a courier has taken it.
			if (order.getType().equals(AT_SPOT)|| order.getType().equals(TAKE_AWAY)) {
				message += order.getNumOrder(appConfig.isAddHourToNumberOrder()) + " est prete a etre récupéree.";
			}else {
				message += order.getNumOrder(appConfig.isAddHourToNumberOrder()) + " a été prise en charge par un livreur.";
			}
			mSmsService.sendMessage(order.getPhone_customer(), message);
		}
	}

	/**
	 * Returns the live map, in build order, which the next buildPane clears.
	 */
	public LinkedHashMap<Integer, Label> getNodesTime() {
		return nodesTime;
	}

	public List<OrderInfo> getOrders() {
		return orders;
	}

	/**
	 * Takes effect at the next buildPane.
	 */
	public void setOrders(List<OrderInfo> orders) {
		this.orders = orders;
	}

	public String getType_orders() {
		return type_orders;
	}

	/**
	 * Changes which end buttons the next buildPane adds, "closed_later" and "finished" being the
	 * values it checks.
	 */
	public void setType_orders(String type_orders) {
		this.type_orders = type_orders;
	}

	/**
	 * Drops the popup reference without hiding it, so the next detailProduct creates a new
	 * OrderPopUp.
	 */
	public void initPopUp(){
		mOrderPopUp = null;
	}
}
