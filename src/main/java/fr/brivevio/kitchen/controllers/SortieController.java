/*
 * Drives a kitchen output screen that shows orders in three modes: current finished orders, orders
 * closed for later, and a dated history of closed orders fetched in batches. A load runs in a
 * fixed order: loadOrders asks OrderService for the orders of the current mode, then buildPane has
 * a ScreenSortieFactory (chosen by screen type) build one GridPane per order, then addPaneOrder
 * packs those panes into columns and pages that previous and next step through. A timer refreshes
 * the clock and, in finished mode, the time labels. Property events from the factory remove one
 * order from the layout without a new fetch.
 */
package fr.brivevio.kitchen.controllers;

import fr.brivevio.kitchen.entities.OrderInfo;
import fr.brivevio.kitchen.services.OrderService;
import fr.brivevio.kitchen.utils.AppConfig;
import fr.brivevio.kitchen.utils.KitchenConstants;
import fr.brivevio.kitchen.utils.SystemUtils;
import fr.brivevio.kitchen.utils.Utils;
import fr.brivevio.sentry.LogToFile;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;

/**
 * Registers itself on the screen factory for property events; init must run before any load
 * because it creates the collections, the timer and the service used later.
 */
public class SortieController extends AbstractController implements PropertyChangeListener{

	@FXML
	GridPane orders_pane;

	@FXML
	Label label_time;

	@FXML
	Button btn_orders;
	@FXML
	Button btn_hitorique;
	@FXML
	Button btn_exit;
	@FXML
	Button btn_setting;
	
	@FXML
	GridPane btns_pane;

	@FXML
	Button btn_previous;
	@FXML
	Button btn_next;
	@FXML
	Button btn_later;

	private OrderService orderService;
	
	/**
	 * Replaced as a whole on each load; sortOrders reorders it in place and loadLocal removes from
	 * it.
	 */
	private List<OrderInfo> orders;

	private double height_bloc_order;
	
	/**
	 * Maps a column index to the summed preferred height of the panes placed in that column of the
	 * newest page grid; it is rebuilt each time a new grid is created.
	 */
	private HashMap<Integer, Double> list_height_panes;
	
	private Timer m_timer;

	/**
	 * Keys are the order id as text, or "id n" for the nth duplicate pane of that order (see
	 * loadLocal); insertion order gives display order.
	 */
	private LinkedHashMap<String, GridPane> map_panes;

	private List<GridPane> panes;
	
	/**
	 * Holds one grid per page; page indexes it.
	 */
	private List<GridPane> paneOrders;

	private int page = 0;

	/**
	 * Holds FINISHED, CLOSED or CLOSED_LATER; it selects the query in loadOrders and decides
	 * whether earlier pages are kept between builds.
	 */
	private String type_orders;

	@FXML
	Label name_screen;

	private Date dateCurrent;

	@FXML
	Label label_date;
	
	@FXML
	GridPane pane_date;

	@FXML
	Button button_date_previous;
	@FXML
	Button button_date_next;

	@FXML
	Label info_version;
	
	@FXML
	Label name_app;

	private final String READY = "ready";

	private int number_column;

	public static final SimpleDateFormat formatterDayMonthYear = new SimpleDateFormat("dd-MM-yyyy");

	private final double height_max = 0.9 * Utils.getSize().getHeight();

	private GridPane paneOrder;

	private int index_order;

	private int number_bloc_order;

	/**
	 * Maps an order id to the highest duplicate suffix used in map_panes keys for that order.
	 */
	private HashMap<Integer, Integer> duplicates_orders;

	private double width_screen;

	private String size_date;

	private final double HEIGHT_HEADER_ORDER = 50;

	private boolean add_timer;

	private String size_footer;
	
	private final String CLOSED = "closed";
	
	private final String FINISHED = "finished";
	
	/**
	 * Maps an order id to the label that reloadTimes refreshes.
	 */
	private LinkedHashMap<Integer, Label> nodesTime;
	
	private ScreenSortieFactory screenSortie;


	private final String LOAD_ORDERS_LOCAL_EVT = "load_orders_local";
	
	private final String CLOSED_LATER = "closed_later";
	
	/**
	 * Zero-based index of the history batch last fetched; first_result is page_history *
	 * orders_per_page.
	 */
	private int page_history;
	
	/**
	 * Batch size of the closed history; for example 23 closed orders give max_page_history =
	 * ceil(23 / 10) = 3.
	 */
	private int orders_per_page = 10;

	private int number_orders;

	private int max_page_history;

	private int first_result;

	private int i;
	
	private int init_size_panes = 0;
	
	private int h;

	private GridPane gridPaneOrder;

	private GridPane[] ordersPanes;

	private boolean last_page;

	/**
	 * Column where placement resumes when addPaneOrder continues filling an existing page grid.
	 */
	private int init_column_pane;
	
	/**
	 * Set while a load for this tab is pending so repeated clicks do nothing; loadOrders resets
	 * both flags after the build.
	 */
	private boolean CLICK_FINISHED;
	
	private boolean CLICK_CLOSED;


	@Override
	public void init() {
		try{ 
	
			width_screen = Utils.getSize().width;
			
			// Screens narrower than 1000 px get the smaller text classes for the date and footer.
			if(width_screen < 1000){
				size_date = "text_size_10";
				size_footer = "text_size_14";
			}else{
				size_date = "text_size_14";
				size_footer = "text_size_16";
			};
			
			number_column = appConfig.getNumberColumn();
			
			// Each column gets an equal share of the screen width, e.g. 1920 / 4 columns = 480.
			width_node = Utils.getSize().getWidth() / number_column;
			
			height_bloc_orders = 0;
			
			info_version.setText(" " + SystemUtils.APP_VERSION + "  ASSISTANCE TELEPHONIQUE : 01 23 45 67 89");

			info_version.getStyleClass().add(size_footer);
			
			name_app.getStyleClass().add(size_footer);
			
			label_date.getStyleClass().add(size_date);
			

			panes = new ArrayList<>();
			
			map_panes = new LinkedHashMap<>();

			duplicates_orders = new HashMap<>();
			
			paneOrders = new ArrayList<>();
		
			Image image_exit = new Image(getClass().getResourceAsStream("/images/btn_off.png"));
			btn_exit.setGraphic(new ImageView(image_exit));
			
			Image image_setting = new Image(getClass().getResourceAsStream("/images/setting.png"));
			btn_setting.setGraphic(new ImageView(image_setting));

			Image imageNext = new Image(getClass().getResourceAsStream("/images/1rightarrow.png"));
			Image imagePrevious = new Image(getClass().getResourceAsStream("/images/1leftarrow.png"));


			btn_previous.setGraphic(new ImageView(imagePrevious));
			btn_next.setGraphic(new ImageView(imageNext));
			
			button_date_previous.setGraphic(new ImageView(imagePrevious));
			button_date_next.setGraphic(new ImageView(imageNext));
			
			
			list_height_panes = new HashMap<>();
			
			// Starting in finished mode makes the first loadOrders fetch current orders.
			type_orders = FINISHED;

			dateCurrent = new Date();

			setDateCurrent();
			
		
			selectButton(btn_orders);
			deselectButton(btn_hitorique);
			deselectButton(btn_later);
			
			pane_date.setVisible(false);

			show_hidden_lines = true;
			
			

			m_timer = new Timer();

			final SimpleDateFormat dateFormattertime = new SimpleDateFormat("HH:mm");
			
			// Timer runs its task on its own thread, so the body is posted to the FX thread before
			// touching labels; the period is Utils.TIME_RELOAD * 60 in milliseconds, as Timer
			// counts.
			m_timer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					Platform.runLater(()->{
						Date now = new Date();
						label_time.setText(dateFormattertime.format(now));
						
						if(type_orders != null && type_orders.equals(FINISHED))
							reloadTimes(orders, nodesTime, false);
				
						
						System.out.println("+++++++++ now : " + now);
						
						// Any tick whose minute is a multiple of 10 (e.g. 12:40) forces a
						// collection, so short periods can trigger it several times in that
						// minute.
						if(now.getMinutes() % 10 == 0){
							System.out.println("++++++++++ garbage collector 1");
						
							forceGarbageCollector();
						}
					});
				}

			},

			0, (Utils.TIME_RELOAD * 60));
			
			orderService = OrderService.getInstance();
			
			orders_pane.setOnMouseClicked(t -> {
															
							
						// A click that set click_valid_product is skipped once; the flag is
						// cleared after every click so the next click closes the popup.
						if (!click_valid_product) {

							closePopUpDetailProduct();
						}

						click_valid_product = false;
					
			});
			
			
			
			// Order types are loaded first because every query in loadOrders filters on
			// types_order.
			loadTypesOrder();
			
			loadOrders();
			
			initTimerOrders();
			
			
		}catch(Exception ex){
			LogToFile.log("severe", ex.getMessage(), ex);;
		}
	}
	
	
	@Override
	public void loadOrders() {
		
		// Any other mode goes through loadOrdersFinished, which switches back to finished mode
		// unless a finished load is already pending.
		if(type_orders != null && type_orders.equals(FINISHED))
			loadOrders(true, true, false);
		else
		
			loadOrdersFinished();
	}
	
	
	
	private void buildPane(boolean show_orders, boolean last_page, boolean show_next){
		
		// Outside closed mode the previous layout state is dropped; in closed mode
		// duplicates_orders keeps earlier entries and gains those of the new batch.
		if(type_orders== null || !type_orders.equals("closed")){
			panes.clear();
			map_panes.clear();
			duplicates_orders.clear();
		}
			
		
		System.out.println("+++++++++++++orders size *********************** " + orders.size());
		
	
		if(nodesTime != null)
			nodesTime.clear();
		
		
		KitchenConstants.SCREEN_TYPE screenMode = appConfig.getScreenType();
		
		// The factory is created once, with the listener attached; later builds only push the new
		// orders and mode and re-init its popup.
		if (screenSortie == null){
			
			screenSortie = createScreenSortie(screenMode, appConfig, orders, stage, type_orders);
			
			screenSortie.addPropertyChangeListener(this);
			
		}else
			setInfoScreenSortie(orders, type_orders);
		
		

		
		if(screenSortie != null){
			
			screenSortie.buildPane();
			// The factory owns the built panes; this controller takes its map and time labels
			// after each build.
			map_panes = screenSortie.getMap_panes();
			duplicates_orders.putAll(screenSortie.getDuplicates_orders());
			
			mOrderPopUp = screenSortie.getmOrderPopUp();
			nodesTime = screenSortie.getNodesTime();
		}
		
		addPaneOrder(show_orders, last_page, show_next);
		
	
	}


	@Override
	public void exit() {

		System.exit(0);
	}
	
	
	
	// Distributes the order panes over the columns, starting a new page when the last column is full
	private void addPaneOrder(boolean show_orders, boolean last_page, boolean show_next){
		
		// In closed mode earlier pages are kept so a newly fetched history batch is appended after
		// them.
		if(type_orders== null || !type_orders.equals("closed")){
			paneOrders.clear();
			btns_pane.getChildren().clear();
		}
		
		init_size_panes = 0;
		
		panes.clear();
		
		panes.addAll(map_panes.values());
		
		boolean initGridPaneOrder = false;
		
		
		// Panes fill a column top-down; when the next pane is taller than the room left (0.9 of
		// screen height minus the used height) placement moves to the next column, and once every
		// column is used the outer loop starts a new page grid.
		if(panes.size() > 0){
			
			 do {
				
				System.out.println("++++++++++++ h : " + h);

				
				// When appending without showing (a history batch), and placement stopped in the
				// last column, a new grid is started if the first new pane does not fit in that
				// column's remaining height.
				if(!show_orders && init_column_pane == number_column - 1){
					
				if(ordersPanes[h] != null ){
		
					double height_test = ordersPanes[h].getPrefHeight() - list_height_panes.get(h);
				   if( panes.get(0).getPrefHeight() > height_test )
					   initGridPaneOrder = true;
				 }
					
				}
				
				
				// Captured before the inner loop can set initGridPaneOrder, so only a grid created
				// in this pass is appended to paneOrders.
				boolean add_gridPane = last_page || initGridPaneOrder;
				
				
				// Callers pass last_page as true on a fresh load, so the first pass always creates
				// a new grid.
				if((last_page || initGridPaneOrder )  ){
					
					
					System.out.println("+++++++++++++++++++++++++++ add grid Pane *******************");
					h = 0;
					gridPaneOrder = new GridPane();

					
					gridPaneOrder.setVgap(5);
					gridPaneOrder.setHgap(5);
					ordersPanes = new GridPane[number_column];
					
					list_height_panes = new HashMap<>();
						
					for(int j = 0; j < number_column; j++){
						
						ordersPanes[j] = new GridPane();
						ordersPanes[j].setPrefHeight(0.9 * Utils.getSize().getHeight());
						ordersPanes[j].setPrefWidth(width_node);
						
						
						list_height_panes.put(j, 0D);
						gridPaneOrder.add(ordersPanes[j], j, 0);
						
						ordersPanes[j].setVgap(5);
						ordersPanes[j].setHgap(5);
						
					}
					init_column_pane = 0;
				}
				
							
				
				// The inner loop ends when panes run out or when the column index reaches
				// number_column, leaving the rest for the next pass.
				for (i = init_size_panes, h = init_column_pane; i < panes.size() && h < number_column; i++) {
					
						
					int number_node = ordersPanes[h].getChildren().size();
					
					ordersPanes[h].add(panes.get(i), 0, number_node);
					panes.get(i).getProperties().put("column", h);
					list_height_panes.replace(h, list_height_panes.get(h)+ panes.get(i).getPrefHeight());
					
					
					
					// The fit test looks ahead at the next pane; the last pane never moves the
					// column on.
					if(i < panes.size() - 1){
					
					double height_test = ordersPanes[h].getPrefHeight() - list_height_panes.get(h);
					
					// Example: a 900 px column with 700 px used has 200 px left, so a 250 px pane
					// goes to the next column.
					if( panes.get(i+1).getPrefHeight() >  height_test){
						h++;
						initGridPaneOrder = true;
					}
					}
					
				}
			
				
				// Placement resumes from these indices on the next pass; the do-while stops once
				// every pane is placed.
				init_size_panes = i;
				init_column_pane = h;
				
				if(add_gridPane){
					
					
					paneOrders.add(gridPaneOrder);
					
				}
			
				
			}while(init_size_panes < panes.size());	
			
		}
		
		
		if(show_orders){
			
		    orders_pane.getChildren().clear();
			
			if(paneOrders.size() > 0){
				
				page = 0;
				orders_pane.add(paneOrders.get(page), 0, 0);
	
			// Navigation buttons appear only when there is more than one page, or in closed mode
			// when the history has more than one batch.
			if(paneOrders.size() > 1 || (type_orders != null && type_orders.equals(CLOSED) && max_page_history > 1)){
				
				btns_pane.add(btn_previous, 0, 0);
				btns_pane.add(btn_next, 1, 0);
			}
			
					
			}
			
		}
		
		// After a history batch is appended, this moves the view onto the following page.
		if(show_next)
			
			nextPaneOrders();
		
	
}



			
		

	public void next() {


		// Passed on so the appended batch starts on a fresh grid when the current page is the last
		// one built.
		last_page = (page == paneOrders.size() -1);
		
	
		
		if(type_orders!= null && type_orders.equals(CLOSED)){
			
			
			// While batches remain, the next one is fetched and shown after its pages are
			// appended; e.g. page_history 0 with max 3 becomes 1 and first_result 10.
			if(page_history < max_page_history - 1){
				page_history ++;
				
				first_result = page_history * orders_per_page;
			
				
				loadOrders(false, last_page, true);
			}else{
				
				nextPaneOrders();
			}
				
		}else
			nextPaneOrders();

	}
	
	
	private void nextPaneOrders(){
		
		// On the last page nothing changes.
		if (page < paneOrders.size() - 1) {
			
			page++;
				orders_pane.getChildren().clear();
				orders_pane.add(paneOrders.get(page), 0, 0);
			
		}
		
	}

	public void previous() {

		if (page > 0) {

			page--;
			orders_pane.getChildren().clear();

			orders_pane.add(paneOrders.get(page), 0, 0);

		}
	}

	
	
	
	/**
	 * Orders are regrouped as finished, then send_bipper, then all others, keeping their fetched
	 * order within each group.
	 */
	private void sortOrders() {
		
		List<OrderInfo> orders_finished = new ArrayList<>();
		List<OrderInfo> orders_send_bipper = new ArrayList<>();
		List<OrderInfo> orders_not_finished = new ArrayList<>();
		
		for (OrderInfo order : orders) {
			
			
			if (order.getStatus().equals("finished")) {
				
				orders_finished.add(order);
		
			} else if (order.getStatus().equals("send_bipper")) {
				orders_send_bipper.add(order);
			} else
				orders_not_finished.add(order);

		}
		
		
	
		orders.clear();
		orders.addAll(orders_finished);
		orders.addAll(orders_send_bipper);
		orders.addAll(orders_not_finished);
	}
	
	
	
	
	
	
	public void loadOrdersFinished() {

		System.out.println("++++++++++++++++ CLICK_FINISHED first ****************************** " + CLICK_FINISHED);
		
		if(!CLICK_FINISHED){
			
		CLICK_FINISHED = true;

		type_orders = FINISHED;

		pane_date.setVisible(false);
		
		loadOrders(true, true, false);

		selectButton(btn_orders);
		deselectButton(btn_hitorique);
		deselectButton(btn_later);

		}
	}
	
	
	public void loadClosedOrder() {
		
		
		if(!CLICK_CLOSED){
			
		CLICK_CLOSED = true;
		
		// Cleared here because builds in closed mode keep earlier pages.
		paneOrders.clear();
		btns_pane.getChildren().clear();
		type_orders = CLOSED;

		pane_date.setVisible(true);

		// The count for the shown date and order types sets how many batches next can fetch;
		// paging restarts at the first batch.
		number_orders = (int) orderService.getNumberClosedOrdersByDate(dateCurrent, types_order);
		

		max_page_history = (int) Math.ceil( (double) number_orders / (double) orders_per_page);
		
		first_result = 0;
		page_history = 0;
		

			loadOrders(true, true, false);

		selectButton(btn_hitorique);
		deselectButton(btn_orders);
		deselectButton(btn_later);
		}

	}

	
	
	private void selectButton(Button button) {
		
		// The orders button width depends only on the mode, 32% of the screen in finished mode and
		// 24% otherwise, whatever button is passed.
		if(type_orders != null && type_orders.equalsIgnoreCase(FINISHED)){
			
			btn_orders.setPrefWidth(0.32 * width_screen);
		}else
			btn_orders.setPrefWidth(0.24 * width_screen);

		// Style class lists allow duplicates, so each add is guarded by a contains check to keep
		// one copy of each class.
		if(button.getStyleClass().contains("text_size_12"))
			button.getStyleClass().remove("text_size_12");
		
		
		if(!button.getStyleClass().contains("text_size_16"))
			button.getStyleClass().add("text_size_16");

		if(button.getStyleClass().contains("border_0"))
			button.getStyleClass().remove("border_0");
		
		if(!button.getStyleClass().contains("bottom_border"))
			button.getStyleClass().add("bottom_border");

		if(!button.getStyleClass().contains("border_3498db"))
			button.getStyleClass().add("border_3498db");

	}
	
	
	/**
	 * Undoes selectButton: large text and the colored bottom border give way to small text and
	 * border_0.
	 */
	private void deselectButton(Button button){
		
		if(button.getStyleClass().contains("text_size_16"))
			button.getStyleClass().remove("text_size_16");
		
		if(!button.getStyleClass().contains("text_size_12"))
			button.getStyleClass().add("text_size_12");

		if(button.getStyleClass().contains("bottom_border"))
			button.getStyleClass().remove("bottom_border");
		
		if(button.getStyleClass().contains("border_3498db"))
			button.getStyleClass().remove("border_3498db");
		
		
		if(!button.getStyleClass().contains("border_0"))
			button.getStyleClass().add("border_0");
		
	}
	

	public void loadLaterOrder() {

		// This mode has no date, so the date bar is hidden and no click guard is used.
		type_orders = CLOSED_LATER;

		pane_date.setVisible(false);

	
		loadOrders(true, true, false);

		
		selectButton(btn_later);

		deselectButton(btn_orders);
		deselectButton(btn_hitorique);

	}

	public void increase() {

		Calendar cal = Calendar.getInstance();
		cal.setTime(dateCurrent);
		// Calendar handles month and year rollover, e.g. 31-12 becomes 01-01 of the next year.
		cal.add(Calendar.DAY_OF_MONTH, 1);
		dateCurrent = cal.getTime();

		setDateCurrent();

		// Only closed mode depends on the date, so only it recounts and resets paging; other modes
		// simply reload.
		if (type_orders != null && type_orders.equals(CLOSED)){
			
			number_orders = (int) orderService.getNumberClosedOrdersByDate(dateCurrent, types_order);
			
			
			System.out.println("+++++++++++++++++ number_orders ****************** " + number_orders);
			max_page_history = (int) Math.ceil( (double) number_orders / (double) orders_per_page);
			
			
			System.out.println("++++++++++++++++max_page_history : " + max_page_history);

			
			first_result = 0;
			page_history = 0;
			
			
			paneOrders.clear();
			btns_pane.getChildren().clear();
		}

		Platform.runLater(()->{
			loadOrders(true, true, false);

		});
	}

	public void decrease() {

		Calendar cal = Calendar.getInstance();
		cal.setTime(dateCurrent);
		// Same as increase, one day back, with rollover into the previous month or year.
		cal.add(Calendar.DAY_OF_MONTH, -1);
		dateCurrent = cal.getTime();

		setDateCurrent();
		
		if (type_orders != null && type_orders.equals(CLOSED)){
			number_orders = (int) orderService.getNumberClosedOrdersByDate(dateCurrent, types_order);

			System.out.println("+++++++++++++++++ number_orders ****************** " + number_orders);

			max_page_history = (int) Math.ceil( (double) number_orders / (double) orders_per_page);

			System.out.println("++++++++++++++++max_page_history : " + max_page_history);
			
			first_result = 0;
			page_history = 0;
			
			paneOrders.clear();
			btns_pane.getChildren().clear();
			
		}

		Platform.runLater(()->{

		loadOrders(true, true, false);
		});
	}

	

	private void setDateCurrent() {
		label_date.setText(formatterDayMonthYear.format(dateCurrent));
	}
	

	
	
	private void loadLocal(OrderInfo order){
		
		try{
		

		// Removes one order from the shown layout without fetching from the service.
		orders.remove(order);
		nodesTime.remove(order.getId());

			
		if(duplicates_orders.get(order.getId())!= null){

			
			int number_duplicate = duplicates_orders.get(order.getId());
			
			// Duplicate keys run from 0 to number_duplicate inclusive; e.g. a value of 2 for order
			// 42 removes "42", "42 1" and "42 2".
			for(int number_order = 0; number_order <= number_duplicate; number_order ++){
				
				String key_order = number_order == 0 ? String.valueOf(order.getId()) : order.getId() + " " + number_order;
				
				map_panes.remove(key_order);
				
			}
		}else
			map_panes.remove(String.valueOf(order.getId()));
		
		
		duplicates_orders.remove(order.getId());
		
		
		
		// Relays out every remaining pane from the first page.
		addPaneOrder(true, true, false);
		
		
		}catch(Exception ex){
			
			LogToFile.log("severe", ex.getMessage(), ex);;

			
		}

	}
	
	
	
	
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		
		
	   String name_property = evt.getPropertyName();
	   
	   System.out.println("++++++++ name_property :" + name_property);
	 
	   // Only this event is handled here and its new value must be an OrderInfo; every other event
	   // goes to the superclass.
	   if(name_property != null && name_property.equals(LOAD_ORDERS_LOCAL_EVT)){
		   
		   OrderInfo order = (OrderInfo) evt.getNewValue();
		   loadLocal(order);
		   
	   }else
		    super.propertyChange(evt);
		
	}
	
	
	

	
	
	private ScreenSortieFactory createScreenSortie(KitchenConstants.SCREEN_TYPE screenMode, AppConfig appConfig,
			List<OrderInfo> orders, Stage stage, String type_orders) {
		
		ScreenSortieFactory screenSortie;
		
		// Unlisted screen types fall back to ScreenSortie, as OUTPUT does; both special variants
		// pass true where ScreenSortie passes isAssembleOptions.
		switch (screenMode) {

		case OUTPUT:
			screenSortie = new ScreenSortie(appConfig, orders, stage, type_orders, appConfig.isAssembleOptions());	
			break;

		case GROUPED_SPECIAL_OUTPUT:
			screenSortie = new ScreenSortieSpecial(appConfig, orders, stage, type_orders, true);	
			break;

		case SPECIAL_OUTPUT_GROUPED_BY_NAME:
			screenSortie = new ScreenSortieBine(appConfig, orders, stage, type_orders, true);	
			break;

		default:
			screenSortie = new ScreenSortie(appConfig, orders, stage, type_orders, appConfig.isAssembleOptions());
			break;
		}
		
		return screenSortie;
	}
	
	
	
	protected void closePopUpDetailProduct() {

		if (mOrderPopUp != null) {

			
			mOrderPopUp.hide();
		}

	}
	

		
	/**
	 * initPopUp runs after the new orders and mode are set so the popup matches them.
	 */
	private void setInfoScreenSortie(List<OrderInfo> orders, String type_orders) {
		screenSortie.setOrders(orders);
		screenSortie.setType_orders(type_orders);
		screenSortie.initPopUp();
	}

	
	public void loadOrders(boolean show_orders, boolean last_page, boolean show_next) {

		
		// The thread only posts work, so the fetch and the build both run on the FX thread.
		new Thread(()->{
			Platform.runLater(()->{
				
				lastUpdated = orderService.lastUpdateAt();
				
				switch(type_orders){
				
				case FINISHED:					
					orders = orderService.getFinishedOrders(appConfig.isIngredientIncluded(), types_order);
					sortOrders();
					break;
				
				case CLOSED_LATER:
					
					orders = orderService.getClosedLaterOrders(appConfig.isIngredientIncluded(), types_order);

					break;
					
				case CLOSED:
					
					// Fetches one batch: orders_per_page rows starting at first_result for the
					// shown date.
					orders = orderService.getClosedOrdersByDate(dateCurrent, appConfig.isIngredientIncluded(), types_order, first_result, orders_per_page);

					break;
					
				default:
					
					orders = orderService.getFinishedOrders(appConfig.isIngredientIncluded(), types_order);
					break;
				}
				
				
				buildPane(show_orders, last_page, show_next);
				
				// Cleared after the build so the tab buttons accept clicks again.
				CLICK_FINISHED = false;
				CLICK_CLOSED = false;
				
				
			});
			
			
		}).start();
		
		
		

	}
	

	
	
			
}
