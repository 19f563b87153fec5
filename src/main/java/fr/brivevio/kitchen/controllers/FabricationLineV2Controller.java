/*
 * Drives a kitchen order screen: it fetches orders for the selected view and day from
 * OrderService, turns each order into a GridPane block of a header plus one PaneProductLine per
 * line and per item, splits blocks that would pass 90% of screen height into numbered continuation
 * blocks, and packs the blocks into pages shown one at a time. Clicks on a line, an item or an
 * order header dim the pane and stop its timer label at once on the JavaFX thread. Status writes
 * through LineService and OrderService, and label printing, run on short-lived single-thread
 * executors. Blocks are stored in map_panes under keys such as "42" and "42 1", duplicates_orders
 * records the last continuation number per order id, and nodesTime holds the elapsed-time labels
 * that a repeating timer refreshes. buildPane needs orders already loaded, and addPaneOrder only
 * repaginates what map_panes already holds.
 */
package fr.brivevio.kitchen.controllers;

import fr.brivevio.kitchen.components.AppLoaderBuilder;
import fr.brivevio.kitchen.components.EventHiddenModal;
import fr.brivevio.kitchen.components.LazyModal;
import fr.brivevio.kitchen.components.PaneProductLine;
import fr.brivevio.kitchen.entities.Item;
import fr.brivevio.kitchen.entities.LineOrder;
import fr.brivevio.kitchen.entities.OrderInfo;
import fr.brivevio.kitchen.entities.Supplement;
import fr.brivevio.kitchen.services.LineService;
import fr.brivevio.kitchen.services.OrderService;
import fr.brivevio.kitchen.utils.LineView;
import fr.brivevio.kitchen.utils.PrinterUtils;
import fr.brivevio.kitchen.utils.SystemUtils;
import fr.brivevio.kitchen.utils.Utils;
import fr.brivevio.sentry.LogToFile;

import java.awt.Dimension;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.stage.StageStyle;

public class FabricationLineV2Controller extends AbstractController {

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
    Label info_version;

    private OrderService orderService;

    private LineService lineService;

    private List< LineOrder > linesOrder;

    private Scene scene;

    private int number_click = 0;
    private int INDEX_SELECTED = -1;
    /**
     * Either PENDING or ORDERS_FINISHED here; it is passed to getOrders on each load and checked
     * by reloadTimes, so elapsed times tick only in the pending view.
     */
    private String type_orders;
    private Date time_click,
            time_refresh_time_order;

    @FXML
    GridPane second_pane;
    private boolean preloading = true;
    /**
     * Day whose orders are fetched; increase and decrease move it by one calendar day, and the
     * date label shows it as dd-MM-yyyy.
     */
    private Date dateCurrent;

    @FXML
    Label label_date;

    @FXML
    GridPane pane_date;

    @FXML
    Button button_date_previous;
    @FXML
    Button button_date_next;
    private Image image_take_away,
            image_delivery,
            image_at_spot,
            image_ingredient_selected;

    public static final SimpleDateFormat formatterDayMonthYear = new SimpleDateFormat( "dd-MM-yyyy" );
    private boolean click_line = true;
    private ObservableList< LineView > data;
    /**
     * Printer reachability, probed once in init. When it is false and the configuration demands
     * printing, a validate button only sets a print warning, and setPreparedOrder skips printing.
     */
    private boolean printer_valid;
    /**
     * Orders from the latest load, read by buildPane and reloadTimes; changeOrderState removes a
     * finished order from it without reloading.
     */
    private List< OrderInfo > orders;

    /**
     * Order blocks in display order, keyed by order id for the first block and "id n" for the n-th
     * continuation, e.g. "42", "42 1", "42 2"; insertion order is the order in which pages are
     * filled.
     */
    private LinkedHashMap< String, GridPane > map_panes;
    /**
     * Pages built by addPaneOrder, each a GridPane stacking whole blocks; only the page at index
     * page is attached to orders_pane.
     */
    private List< GridPane > listPagesOrders;
    /**
     * Index of the shown page; it survives rebuilds and is reset to 0 only when a rebuild leaves
     * fewer pages than the index.
     */
    private int page = 0;
    /**
     * Height of the block currently being filled for the current order; reset to 0 for each order
     * and to the element height when a split opens a new block.
     */
    private double height_bloc_order;
    /**
     * Split threshold, 90% of screen height; for a 1080-pixel screen it is 972.
     */
    protected final double height_max = Utils.getSize().getHeight( ) * 0.90;
    /**
     * Builder cursor shared by buildPane and addElementOfPaneOrder: the block being filled, its
     * next row, and how many continuation blocks the current order has opened.
     */
    protected GridPane paneOrder;
    protected int index_order,
            number_bloc_order;
    /**
     * Order id to last continuation number; 0 means the order fits in one block, 2 means the keys
     * "id", "id 1" and "id 2" exist.
     */
    protected HashMap< Integer, Integer > duplicates_orders;
    /**
     * Header height, counted into the first line's container height when deciding splits.
     */
    protected final double HEIGHT_HEADER_ORDER = 50;
    private Image image_printer;

    /**
     * Status values compared with line and item statuses; ORDERS_FINISHED is only a view type
     * passed to getOrders.
     */
    private final String FINISHED = "finished",
            PREPARED = "prepared",
            PENDING = "pending",
            ORDERS_FINISHED = "orders_finished";

    private boolean prepared_order;

    /**
     * The confirmation modal is created once and reused; the listener and controller references
     * are replaced for each confirmation and cleared when the modal hides.
     */
    private LazyModal mLazyModalInitOrder = null;
    private EventHiddenModal mActionEventInitOrder = null;
    private ModalConfirmationController mModalConfirmationController = null;
    private boolean first_load = true;
    /**
     * Order id to the elapsed-time labels still ticking; deleteLabelTime takes a label out once
     * its product is validated.
     */
    protected LinkedHashMap< Integer, List< Label > > nodesTime;

    @Override
    public void init( ) {
        try {
            // refOptions and nodesTime must exist before loadOrders, since getOrders and buildPane
            // write into them.
            refOptions = new HashMap<>();
            linesOrder = new ArrayList<>();
            linesOrder = new ArrayList<>();
            nodesTime = new LinkedHashMap<>();
            appConfig.getScreenTitle( );
            orderService = OrderService.getInstance( );
            lineService = new LineService();

            getScreen( );

            // The screen opens on pending orders for today, with the history tab deselected and
            // its date navigator hidden.
            type_orders = PENDING;
            dateCurrent = new Date();
            setDateCurrent( );

            selectButton( btn_orders );
            deselectButton( btn_hitorique );
            pane_date.setVisible( false );

            Image image_exit = new Image( getClass( ).getResourceAsStream( "/images/btn_off.png" ) );
            btn_exit.setGraphic( new ImageView( image_exit ) );

            Image image_setting = new Image( getClass( ).getResourceAsStream( "/images/setting.png" ) );
            btn_setting.setGraphic( new ImageView( image_setting ) );

            // The same two arrow images serve both the day navigator and the page navigator.
            Image imageNext = new Image( getClass( ).getResourceAsStream( "/images/1rightarrow.png" ) );
            Image imagePrevious = new Image( getClass( ).getResourceAsStream( "/images/1leftarrow.png" ) );
            button_date_previous.setGraphic( new ImageView( imagePrevious ) );
            button_date_next.setGraphic( new ImageView( imageNext ) );

            btn_previous.setGraphic( new ImageView( imagePrevious ) );
            btn_next.setGraphic( new ImageView( imageNext ) );

            // Computed once here from the configured address; every later click uses this startup
            // result.
            printer_valid = Utils.isPrinterConnected( appConfig.getPrinterIpAdress( ) );


            map_panes = new LinkedHashMap<>();
            listPagesOrders = new ArrayList<>();
            duplicates_orders = new HashMap<>();

            // Every line, item and header width is derived from the full screen width.
            width_node = Utils.getSize( ).getWidth( );

            info_version.setText(" " + SystemUtils.APP_VERSION + "  ASSISTANCE TELEPHONIQUE : 01 23 45 67 89");

            // Clock timer: it fires at once and then every Utils.TIME_RELOAD * 60 milliseconds.
            // Its Timer thread only posts work to the JavaFX thread, because labels may be changed
            // only there.
            Timer m_timer_orders = new Timer();
            final SimpleDateFormat dateFormattertime = new SimpleDateFormat( "HH:mm" );

            image_printer = new Image(getClass().getResourceAsStream("/images/image_printer.png"));
            m_timer_orders.scheduleAtFixedRate(
                    new TimerTask( ) {
                        @Override
                        public void run( ) {
                            Platform.runLater( new Runnable() {
                                public void run( ) {
                                    Date now = new Date( );
                                    System.out.println( "+++++++++ now : " + now );
                                    label_time.setText( dateFormattertime.format( now ) );
                                    reloadTimes();
                                    // Any tick that lands in a minute divisible by ten, such as
                                    // 12:30, requests a collection, so each such tick in that
                                    // minute triggers it.
                                    if( now.getMinutes( ) % 10 == 0 ) {
                                        System.out.println( "++++++++++ garbage collector 1" );
                                        forceGarbageCollector();
                                    }
                                }
                            } );
                        }
                    }, 0L, Utils.TIME_RELOAD * 60 );

            // Loading comes last because buildPane needs map_panes, duplicates_orders and the
            // images set above.
            loadOrders( );

            initTimerOrders();
        } catch ( Exception ex ) {
            LogToFile.log( "severe", ex.getMessage(), ex );
        }

    }

    @Override
    public void loadOrders( ) {
        if( preloading ) {

        }

        new Thread( new Runnable( ) {
            @Override
            public void run( ) {
                Platform.runLater( new Runnable( ) {
                    @Override
                    public void run( ) {
                        lastUpdated = orderService.lastUpdateAt( );
                        orders = orderService.getOrders( type_orders, dateCurrent, appConfig.isIngredientIncluded( ), refOptions, appConfig, image_ingredient_selected );

                        buildPane( );
                    }
                } );
            }
        } ).start( );
    }

    /**
     * Validates one line. When the configuration requires a print, the printer is down and the
     * call came from the validate button (valid_without_print false), it only records a print
     * warning and the pane stays as is. Otherwise the pane is dimmed and its timer frozen at once.
     * A background task then marks the line prepared and, for button validations with a reachable
     * printer, prints its label; a click on the pane itself never prints.
     */
    private void changeLineStatus( LineOrder line, PaneProductLine paneLine, boolean valid_without_print ) {

        if ( !appConfig.isValidWithoutPrint( ) && !printer_valid && !valid_without_print ) {
            if( line != null ) {
                lineService.setPrintWarning( line );
            }
        } else {
            if( paneLine != null ) {
                setOpacity( paneLine, appConfig.getColorValidProduct() );
                // The timer label is frozen at the line's own elapsed time and dropped from
                // nodesTime, so reloadTimes stops updating it.
                deleteLabelTime( paneLine.getLabelTime(), line.getIdOrder().getId(), line.getCreated() );
            }
            // A fresh executor is created per validation; shutdown right after submit lets the
            // single task finish and then ends the thread.
            ExecutorService exec = Executors.newSingleThreadExecutor( );
            exec.execute( new Runnable( ) {
                public void run( ) {
                    boolean print_label = false;
                    String type_order_line = line.getIdOrder( ).getType( );
                    int num_bipper = line.getIdOrder( ).getBipper( );
                    String num_order_line = line.getIdOrder( ).getNumOrder( appConfig.isAddHourToNumberOrder( ) );
                    // A line with a null status is neither updated nor printed.
                    if ( line.getStatus( ) != null ) {
                        print_label = true;
                        String status = PREPARED;
                        // changeStatusLine is skipped for a line already prepared, but its label
                        // is still printed, so pressing validate again prints the label again.
                        if( !line.getStatus( ).equals( PREPARED ) ) {
                            lineService.changeStatusLine( line, status, appConfig.getColorValidProduct( ), true );
                        }
                        if ( printer_valid && !valid_without_print && print_label && line != null ) {
                            try {
                                printLabel( line, line.getIdOrder( ).getNumber_products( ), num_bipper, type_order_line, num_order_line );
                            } catch ( Exception ex ) {
                                LogToFile.log( "severe", ex.getMessage( ), ex );
                            }
                        }
                    }
                }
            } );
            exec.shutdown( );
        }
    }

    @Override
    public void exit( ) {
        System.exit( 0 );
    }

    /**
     * An IOException from printLabelKitchen is logged here, so callers' catch blocks see only
     * exceptions thrown outside that call.
     */
    private void printLabel( LineOrder line, int size, int bipper, String typeOrder, String num_order ) throws IOException {
        PrinterUtils printer = new PrinterUtils( );
        try {
            printer.printLabelKitchen( line, size, bipper, typeOrder, num_order );
        } catch ( IOException ex ) {
            LogToFile.log( "severe", ex.getMessage( ), ex );
        }
    }

    /**
     * Switches to the pending view, hides the day navigator and reloads; the current page index is
     * kept.
     */
    public void loadOrderPending( ) {
        type_orders = PENDING;
        pane_date.setVisible( false );
        selectButton( btn_orders );
        deselectButton( btn_hitorique );
        loadOrders( );
    }

    /**
     * Switches to the finished history for dateCurrent and shows the day navigator so another day
     * can be picked.
     */
    public void loadOrdersFinished( ) {
        type_orders = ORDERS_FINISHED;
        pane_date.setVisible( true );
        deselectButton( btn_orders );
        selectButton( btn_hitorique );
        loadOrders( );
    }

    /**
     * Style classes form a list that accepts duplicates, so each add is guarded by contains and
     * calling this twice leaves the same classes; deselectButton is its exact mirror.
     */
    private void selectButton( Button button ) {
        if ( button.getStyleClass( ).contains( "text_size_12" ) ) {
            button.getStyleClass( ).remove( "text_size_12" );
        }

        if ( !button.getStyleClass( ).contains( "text_size_16" ) ) {
            button.getStyleClass( ).add( "text_size_16" );
        }

        if ( button.getStyleClass( ).contains( "border_0" ) ) {
            button.getStyleClass( ).remove( "border_0" );
        }

        if ( !button.getStyleClass( ).contains( "bottom_border" ) ) {
            button.getStyleClass( ).add( "bottom_border" );
        }

        if ( !button.getStyleClass( ).contains( "border_3498db" ) ) {
            button.getStyleClass( ).add( "border_3498db" );
        }
    }

    private void deselectButton( Button button ) {
        if ( button.getStyleClass( ).contains( "text_size_16" ) ) {
            button.getStyleClass( ).remove( "text_size_16" );
        }

        if ( !button.getStyleClass( ).contains( "text_size_12" ) ) {
            button.getStyleClass( ).add( "text_size_12" );
        }

        if ( button.getStyleClass( ).contains( "bottom_border" ) ) {
            button.getStyleClass( ).remove( "bottom_border" );
        }

        if ( button.getStyleClass( ).contains( "border_3498db" ) ) {
            button.getStyleClass( ).remove( "border_3498db" );
        }

        if ( !button.getStyleClass( ).contains( "border_0" ) ) {
            button.getStyleClass( ).add( "border_0" );
        }
    }

    /**
     * Seconds since an epoch-millisecond time, truncated: a time 90,500 ms ago gives 90, and a
     * future time gives a negative value.
     */
    public int getTimeElapsed( long time ) {
        Date date = new Date( );

        long diff = date.getTime( ) - time;
        long seconds = TimeUnit.MILLISECONDS.toSeconds( diff );

        return ( int ) seconds;
    }


    /**
     * Calendar handles month and year rollover, so the last day of a month steps to the first of
     * the next; the reload is queued on the JavaFX thread after the label updates.
     */
    public void increase( ) {
        Calendar cal = Calendar.getInstance( );
        cal.setTime( dateCurrent );
        cal.add( Calendar.DATE, 1 );
        dateCurrent = cal.getTime( );

        setDateCurrent( );

        Platform.runLater( new Runnable( ) {
            @Override
            public void run( ) {
                loadOrders( );
            }
        } );
    }

    /**
     * Mirror of increase, one day back.
     */
    public void decrease( ) {
        Calendar cal = Calendar.getInstance( );
        cal.setTime( dateCurrent );
        cal.add( Calendar.DATE, -1 );
        dateCurrent = cal.getTime( );

        setDateCurrent( );

        Platform.runLater( new Runnable( ) {
            @Override
            public void run( ) {
                loadOrders( );
            }
        } );
    }

    private void setDateCurrent( ) {
        label_date.setText( formatterDayMonthYear.format( dateCurrent ) );
    }

    /**
     * Rebuilds every block from orders. For each order, each line gets a container holding the
     * header (first line only) and the line pane, followed by one pane per item of a non-mixed
     * line. Each element goes through addElementOfPaneOrder, which may close the block and open a
     * continuation. The order's last block is stored after its lines, and addPaneOrder then
     * repaginates.
     */
    public void buildPane( ) {
        map_panes.clear( );
        duplicates_orders.clear( );

        // This is the height stacked since the last split and is not reset per order, so several
        // small orders add up until one of them crosses height_max.
        height_bloc_orders = 0;
        boolean prepared = false;
        nodesTime.clear( );
        if ( orders != null ) {
            for ( OrderInfo order : orders ) {
                // Each order starts as prepared and is cleared by any line that is neither
                // prepared nor finished, or by any item not finished; null statuses leave the flag
                // unchanged.
                prepared = true;
                height_bloc_order = 0;
                number_bloc_order = 0;
                // Every order starts its own block, even if the previous one left room.
                paneOrder = new GridPane( );
                paneOrder.setAlignment( Pos.CENTER_RIGHT );
                paneOrder.setPrefWidth( width_node );
                index_order = 0;
                paneOrder.getStyleClass( ).add( "bg_transparent" );
                paneOrder.setVgap( 5 );
                paneOrder.setHgap( 5 );
                boolean add_header_order = true;
                List<Label> labelsTime = null;
                for ( LineOrder line : order.getLineOrderCollection( ) ) {
                    GridPane paneLineOrder = new GridPane();
                    int row_pane_line = 0;
                    double height_line = 0;
                    // The header goes into the first line's container, so the header and the first
                    // line stay in the same block when a split happens.
                    if( add_header_order ) {
                        GridPane paneHeaderOrder = getHeaderOrder( order );
                        paneLineOrder.add( paneHeaderOrder, 0, row_pane_line++ );
                        height_line = HEIGHT_HEADER_ORDER;
                        add_header_order = false;
                    }

                    // Ajouter les suppléments
                    List< Supplement > supplement_line = new ArrayList<>( );
                    // Supplements without an item belong to the line pane; those tied to an item
                    // are shown on that item's pane below.
                    for ( Supplement supplement : line.getSupplementCollection( ) ) {
                        if( supplement.getIdItem( ) == null ) {
                            supplement_line.add( supplement );
                        }
                    }

                    PaneProductLine paneLine = new PaneProductLine( ).height( 100 ).width( width_node ).line(line).
                                                                    refOptions( refOptions ).image_printer( image_printer ).
                                                                    supplements( supplement_line ).appConfig( appConfig ).buildLine();
                    // The line is stored in the node properties so the shared mouse and button
                    // handlers can find it from the event source.
                    paneLine.getProperties( ).put( "line", line );
                    paneLine.setOnMouseClicked( mEventHandlerValidLine );

                    Button buttonValid = paneLine.getButtonValid();
                    buttonValid.getProperties( ).put( "line", line );
                    buttonValid.getProperties( ).put( "paneLine", paneLine );
                    buttonValid.setOnAction( mEventHandlerValidLineAction );

                    // Time labels are gathered per order; an order whose panes have none gets no
                    // nodesTime entry.
                    if( paneLine.getLabelTime() != null ) {
                        if( labelsTime == null ) {
                            labelsTime = new ArrayList<>( );
                        }
                        labelsTime.add( paneLine.getLabelTime() );
                    }

                    if( line.getStatus( ) != null && !line.getStatus( ).equalsIgnoreCase( PREPARED ) && !line.getStatus( ).equalsIgnoreCase( FINISHED ) ) {
                        prepared = false;
                    }
                    // Lines already prepared or finished are dimmed with their stored validation
                    // color, so reloaded and history screens show past validations.
                    if( line.getStatus( ) != null && ( line.getStatus( ).equals( PREPARED ) || line.getStatus( ).equals( FINISHED ) ) ) {
                        setOpacity( paneLine, line.getValidationColor( ) );
                    }

                    paneLineOrder.add( paneLine, 0, row_pane_line );
                    height_line += paneLine.getPrefHeight();
                    paneLineOrder.setPrefHeight( height_line );
                    // The container height is the header plus the line pane; if the pane's
                    // preferred height is 100, a first line counts 50 + 100 = 150.
                    addElementOfPaneOrder( paneLineOrder , order.getId( ) , paneLineOrder.getPrefHeight() );

                    // Items get their own panes only for non-mixed lines; a mixed line is shown as
                    // a single pane.
                    if( !line.isMixedProduct( ) ) {

                        for ( Item item : line.getItemCollection( ) ) {
                            List< Supplement > supplements_item = new ArrayList<>( );
                            for ( Supplement supplement : line.getSupplementCollection( ) ) {
                                if ( supplement.getIdItem( ) != null && Objects.equals( supplement.getIdItem( ).getId( ), item.getId( ) ) ) {
                                    supplements_item.add( ( Supplement ) supplement.clone( ) );
                                }
                            }

                            double width = line.isMixedProduct( ) ? width_node * 0.85 : width_node;
                            PaneProductLine paneItem = new PaneProductLine( ).height( 100 ).width( width ).item( item ).image_printer( image_printer ).
                                    refOptions( refOptions ).supplements( supplements_item ).appConfig( appConfig ).mixed_product( line.isMixedProduct() ).buildLine();

                            paneItem.getProperties( ).put( "item", item );
                            paneItem.setOnMouseClicked( mEventHandlerValidItem );
                            if( paneItem.getLabelTime() != null ) {
                                if( labelsTime == null ) {
                                    labelsTime = new ArrayList<>( );
                                }
                                labelsTime.add( paneItem.getLabelTime() );
                            }

                            Button buttonValid_item = paneItem.getButtonValid();
                            if( buttonValid_item != null ) {
                                buttonValid_item.getProperties( ).put( "item", item );
                                buttonValid_item.getProperties( ).put( "paneItem", paneItem );
                                buttonValid_item.setOnAction( mEventHandlerValidItemAction );
                            }

                            // An item counts as done only when finished; prepared is not enough
                            // for items.
                            if( item.getStatus( ) != null && !item.getStatus( ).equalsIgnoreCase( FINISHED ) ) {
                                prepared = false;
                            }
                            if( item.getStatus( ) != null && ( item.getStatus( ).equals( FINISHED ) ) ) {
                                setOpacity( paneItem, item.getValidationColor( ) );
                            }

                            addElementOfPaneOrder( paneItem, order.getId( ) , paneItem.getPrefHeight() );
                        }
                    }
                }
                
                if( labelsTime != null ) {
                    nodesTime.put( order.getId( ), labelsTime );
                }

                // This flag decides what a header click does: not prepared marks everything
                // prepared, while prepared asks to finish the order.
                order.setPrepared( prepared );

                // The block still open is the order's last one. With two splits, "42" and "42 1"
                // were stored by addElementOfPaneOrder and "42 2" is stored here, with
                // duplicates_orders mapping 42 to 2.
                String key_order = ( number_bloc_order == 0 ) ? String.valueOf( order.getId( ) ) : ( order.getId( ) + " " + number_bloc_order );
                paneOrder.setPrefHeight( height_bloc_order );
                paneOrder.setPrefWidth( width_node );
                map_panes.put( key_order, paneOrder );
                duplicates_orders.put( order.getId( ), number_bloc_order );
            }
        }
        addPaneOrder( );
    }

    /**
     * Packs blocks greedily into pages of 90% screen height, in map_panes order. A block always
     * goes onto the current page, and the page is closed when the next block is taller than the
     * space left. For example, with a page of 900 and blocks of 400, 400 and 300, 100 remain after
     * two blocks, so the third block starts page two. A block taller than a page still gets a page
     * of its own, so the loop always advances.
     */
    private void addPaneOrder() {
        listPagesOrders.clear();
        // Navigation buttons are removed first and re-added only when more than one page exists.
        btns_pane.getChildren().clear();

        int init_size_panes = 0;
        List< GridPane > panes = new ArrayList<>( );
        panes.addAll( map_panes.values() );

        if( panes.size( ) > 0 ) {
            do {
                GridPane pageOrders = new GridPane();
                pageOrders.setVgap( 5 );
                pageOrders.setHgap( 5 );
                pageOrders.setPrefHeight( Utils.getSize( ).getHeight( ) * 0.90 );
                pageOrders.setPrefWidth( Utils.getSize( ).getWidth( ) );
                double height_panes = 0;
                int i;
                for( i = init_size_panes; i < panes.size( ); i++ ) {
                    int number_node = pageOrders.getChildren().size( );
                    pageOrders.add( panes.get(i), 0, number_node );
                    height_panes += panes.get( i ).getPrefHeight( );
                    if( i < panes.size() - 1 ) {
                        double height_test = pageOrders.getPrefHeight() - height_panes;
                        if( panes.get( i + 1 ).getPrefHeight() > height_test ) {
                            // nouvelle page
                            i++;
                            // i is advanced before the break so the next page starts at the block
                            // that did not fit; on a natural loop end i equals the size and the
                            // do-while stops.
                            break;
                        }
                    }
                }

                init_size_panes = i;

                listPagesOrders.add( pageOrders );
            } while ( init_size_panes < panes.size( ) );
        }

        orders_pane.getChildren().clear();
        if( listPagesOrders.size( ) > 0 ) {
            // A page index beyond the new page count, e.g. 3 after shrinking to two pages, falls
            // back to 0.
            if( page >= listPagesOrders.size( ) ) {
                page = 0;
            }
            orders_pane.add( listPagesOrders.get( page ), 0, 0 );
            if( listPagesOrders.size( ) > 1 ) {
                btns_pane.add( btn_previous, 0, 0 );
                btns_pane.add( btn_next, 1, 0 );
            }
        }
    }

    /**
     * Bounded by the page count; on the last page a click does nothing, and previous likewise
     * stops at page 0.
     */
    public void next() {
        if( page < listPagesOrders.size() - 1 ) {
            page++;
            orders_pane.getChildren().clear();
            orders_pane.add( listPagesOrders.get( page ), 0, 0 );
        }
    }

    public void previous() {
        if( page > 0 ) {
            page--;
            orders_pane.getChildren().clear();
            orders_pane.add( listPagesOrders.get( page ), 0, 0 );
        }
    }

    /**
     * Adds one element to the current block, splitting when the running height would reach
     * height_max. If the current block holds at most a header's height (in practice an empty
     * block, since headers arrive inside the first line's container), the element goes in anyway
     * and the running height restarts from this block, so no block is left empty. Otherwise the
     * block is stored under its key, and a new block starting with this element is opened,
     * incrementing number_bloc_order.
     */
    protected void addElementOfPaneOrder( Node element, int order_id, double height_elementOrder ) {
        double height_header = HEIGHT_HEADER_ORDER;
        // Example with height_max at 972: a running height of 900 and an element of 150 give 1050,
        // so a split happens unless this order's block is still empty.
        if ( ( height_bloc_orders + height_elementOrder ) >= height_max ) {
            if( height_bloc_order <= height_header ) { // pas d'ajout de l'entête de panneau
                height_bloc_orders = height_bloc_order + height_elementOrder;
                height_bloc_order += height_elementOrder;
                paneOrder.add( element, 0, index_order++ );
            } else { // ajout d'un nouveau panneau pour cette commande
                paneOrder.setPrefHeight( height_bloc_order );
                paneOrder.setPrefWidth( width_node );
                String key_order = ( number_bloc_order == 0 ) ? String.valueOf( order_id ) : ( order_id + " " + number_bloc_order );
                // Storing the closed block now places it ahead of its continuation in map_panes,
                // which fixes their order on the pages.
                map_panes.put( key_order, paneOrder );
                // Nouveau panneau
                height_bloc_orders = height_elementOrder;
                // The new block starts the running height over at this element's height.
                height_bloc_order = height_elementOrder;
                paneOrder = new GridPane( );
                paneOrder.setAlignment( Pos.CENTER_RIGHT );
                index_order = 0;
                paneOrder.getStyleClass( ).add( "bg_transparent" );
                paneOrder.setVgap( 5 );
                paneOrder.setHgap( 5 );
                paneOrder.add( element, 0, index_order++ );
                number_bloc_order++;
            }
        } else {
            height_bloc_order += height_elementOrder;
            height_bloc_orders += height_elementOrder;
            paneOrder.add( element, 0, index_order++ );
        }
    }

    /**
     * Builds the order header: a number pane with "COMMANDE " and the order number, the
     * upper-cased type, and a 15-pixel spacer, all right-aligned across the full width. Only the
     * info pane carries the order and the click handler, so clicks on the rest of the header row
     * do nothing.
     */
    private GridPane getHeaderOrder( OrderInfo order ) {
        GridPane paneHeaderOrder = new GridPane( );
        GridPane paneInfoOrder = new GridPane( );
        paneInfoOrder.setPrefHeight( HEIGHT_HEADER_ORDER );
        paneInfoOrder.setPrefWidth( width_node * 0.38 );
        paneInfoOrder.getStyleClass( ).add( "bg_transparent" );

        Label labelEmpty = new Label( );
        labelEmpty.setPrefWidth( 15 );
        labelEmpty.setPrefHeight( HEIGHT_HEADER_ORDER );

        paneHeaderOrder.setPrefHeight( HEIGHT_HEADER_ORDER );
        paneHeaderOrder.setPrefWidth( width_node );
        paneHeaderOrder.getStyleClass( ).add( "bg_transparent" );

        GridPane paneNumberOrder = new GridPane( );
        paneNumberOrder.setAlignment( Pos.CENTER );
        paneNumberOrder.setPrefWidth( width_node * 0.2 );
        paneNumberOrder.setPrefHeight( HEIGHT_HEADER_ORDER );
        Label str_order = new Label( "COMMANDE " );
        Label type_order = new Label( order.getType( ) == null ? "" : order.getType( ).toUpperCase( ) );
        String str_number_order = String.valueOf( order.getNumOrder( appConfig.isAddHourToNumberOrder( ) ) );
        Label number_order = new Label( str_number_order );
        // Numbers of up to three characters get the circle style and a fixed 40-pixel width;
        // longer ones keep their natural width.
        if ( str_number_order.length( ) <= 3 ) {
            number_order.getStyleClass( ).add( "cercle" );
            number_order.setPrefWidth( 40 );
        }
        number_order.getStyleClass( ).add( "bg_black" );
        number_order.setAlignment( Pos.CENTER );
        number_order.getStyleClass( ).add( "text_size_14" );
        str_order.getStyleClass( ).add( "text_size_14" );
        type_order.getStyleClass( ).add( "text_size_14" );

        str_order.setAlignment( Pos.CENTER );
        type_order.setAlignment( Pos.CENTER );

        type_order.setPrefHeight( HEIGHT_HEADER_ORDER );
        type_order.setPrefWidth( width_node * 0.15 );
        number_order.setPrefHeight( 40 );
        str_order.setPrefHeight( HEIGHT_HEADER_ORDER );

        paneNumberOrder.add( str_order, 0, 0 );
        paneNumberOrder.add( number_order, 1, 0 );

        paneInfoOrder.add( paneNumberOrder, 0, 0 );
        paneInfoOrder.add( type_order, 1, 0 );
        paneInfoOrder.add( labelEmpty, 2, 0 );
        paneHeaderOrder.add( paneInfoOrder, 0, 0 );

        paneInfoOrder.setAlignment( Pos.CENTER_RIGHT );
        paneHeaderOrder.setAlignment( Pos.CENTER_RIGHT );

        // The order type selects a background style class; a null type gets its own class, and a
        // type matching no case keeps the empty string.
        String backgroundColor = "";
        if( order.getType( ) != null ) {
            switch ( order.getType( ) ) {
                case "Sur Place":
                    backgroundColor = "bg_0abde3";
                    break;
                case "A Emporter":
                    backgroundColor = "bg_brown_c4884b";
                    break;
                case "Uber Eats":
                    backgroundColor = "bg_pastel_red";
                    break;
                case "Delivero":
                    backgroundColor = "bg_ffb8b8";
                    break;
                case "En Livraison":
                    backgroundColor = "bg_6ab04c";
                    break;
                case "Just Eat":
                    backgroundColor = "bg_violet";
                    break;
            }
        } else {
            backgroundColor = "bg_00b894";
        }


        paneNumberOrder.getStyleClass( ).add( backgroundColor );
        type_order.getStyleClass( ).add( backgroundColor );

        str_order.getStyleClass( ).add( "text_white" );
        type_order.getStyleClass( ).add( "text_white" );
        number_order.getStyleClass( ).add( "text_white" );


        // The order is stored here for mEventHandlerValidOrder to read from the event source.
        paneInfoOrder.getProperties( ).put( "order", order );
        paneInfoOrder.setOnMouseClicked( mEventHandlerValidOrder );

        return paneHeaderOrder;
    }

    /**
     * Validate button on a line: it passes false, so changeLineStatus may print or, with an
     * unreachable printer, only warn.
     */
    private EventHandler< ActionEvent > mEventHandlerValidLineAction = new EventHandler< ActionEvent >( ) {
        @Override
        public void handle( ActionEvent event ) {
            Button mButtonSource = ( Button ) event.getSource( );
            if( mButtonSource != null ) {
                if( mButtonSource.getProperties( ).get( "line" ) != null ) {
                    LineOrder line = ( LineOrder ) mButtonSource.getProperties( ).get( "line" );
                    PaneProductLine paneLine = ( PaneProductLine ) mButtonSource.getProperties( ).get( "paneLine" );
                    changeLineStatus( line, paneLine, false );
                }
            }
        }
    };

    /**
     * Validate button on an item; items have no print path, so the button and a pane click behave
     * the same.
     */
    private EventHandler< ActionEvent > mEventHandlerValidItemAction = new EventHandler< ActionEvent >( ) {
        @Override
        public void handle( ActionEvent event ) {
            Button mButtonSource = ( Button ) event.getSource( );
            if( mButtonSource != null ) {
                if( mButtonSource.getProperties( ).get( "item" ) != null ) {
                    Item item = ( Item ) mButtonSource.getProperties( ).get( "item" );
                    PaneProductLine paneItem = ( PaneProductLine ) mButtonSource.getProperties( ).get( "paneItem" );
                    changeItemStatus( item, paneItem );
                }
            }
        }
    };

    /**
     * Looks up the order id through the item's line, using 0 when either link is null; with 0,
     * deleteLabelTime finds no nodesTime entry unless an order has id 0, and the label keeps
     * ticking. The item is then marked finished in the background, skipping items already finished
     * or with a null status.
     */
    private void changeItemStatus( Item item, PaneProductLine paneItem ) {
        int idOrder = 0;
        if (item.getIdLine() != null && item.getIdLine().getIdOrder() != null ) {
            idOrder = item.getIdLine().getIdOrder().getId();
        }
        int finalIdOrder = idOrder;
        if( paneItem != null ) {
            setOpacity( paneItem, appConfig.getColorValidProduct() );
            deleteLabelTime( paneItem.getLabelTime(), finalIdOrder, item.getCreated() );
        }

        ExecutorService exec = Executors.newSingleThreadExecutor();
        exec.execute( new Runnable() {
            @Override
            public void run() {
                if ( item.getStatus( ) != null && !item.getStatus( ).equals( FINISHED ) ) {
                    lineService.validItem( item.getId( ), finalIdOrder, FINISHED, appConfig.getColorValidProduct(), true );
                }
            }
        } );
        exec.shutdown();
    }

    /**
     * Click on the line pane itself: it passes true, so the line is validated without printing and
     * without the printer check.
     */
    private EventHandler< MouseEvent > mEventHandlerValidLine = new EventHandler< MouseEvent >( ) {
        @Override
        public void handle( MouseEvent event ) {
            PaneProductLine paneLine = ( PaneProductLine ) event.getSource( );
            if( paneLine != null ) {
                if( paneLine.getProperties( ).get( "line" ) != null ) {
                    LineOrder line = ( LineOrder ) paneLine.getProperties( ).get( "line" );
                    changeLineStatus( line, paneLine, true );
                }
            }
        }
    };
    private EventHandler< MouseEvent > mEventHandlerValidItem = new EventHandler< MouseEvent >( ) {
        @Override
        public void handle( MouseEvent event ) {
            PaneProductLine paneItem = ( PaneProductLine ) event.getSource( );
            if( paneItem != null ) {
                if( paneItem.getProperties( ).get( "item" ) != null ) {
                    Item item = ( Item ) paneItem.getProperties( ).get( "item" );
                    changeItemStatus( item, paneItem );
                }
            }
        }
    };

    /**
     * Header click: an unprepared order is prepared at once without confirmation; a prepared
     * order, or a source carrying no order, goes through confirmFinishOrder.
     */
    private EventHandler< MouseEvent > mEventHandlerValidOrder = new EventHandler< MouseEvent >( ) {
        @Override
        public void handle( MouseEvent event ) {
            GridPane paneOrder = ( GridPane ) event.getSource( );
            OrderInfo order = null;
            if( paneOrder != null ) {
                if( paneOrder.getProperties( ).get( "order" ) != null ) {
                    order = ( OrderInfo ) paneOrder.getProperties( ).get( "order" );
                }
            }

            if( order != null && !order.isPrepared() ) {
                setPreparedOrder( order );
            } else {
                confirmFinishOrder( order );
            }
        }
    };

    /**
     * Dims every product pane in every block of the order and freezes its timer. In the background
     * it then marks lines prepared and items finished, and touches the order's update date.
     * Printing runs on a second executor for lines whose status is not prepared when that task
     * reads them. prepared is set true at the end on the calling thread, so the next header click
     * asks for confirmation.
     */
    private void setPreparedOrder( OrderInfo order ) {

        // Appliquer une opacité aux lignes
        int number_duplicate = duplicates_orders.get( order.getId() );
        // Keys run from "id" to "id n", with n from duplicates_orders, matching how buildPane
        // named the blocks.
        for( int number_order = 0; number_order <= number_duplicate; number_order++ ) {
            String key_order = ( number_order == 0 ) ? String.valueOf( order.getId() ) : ( order.getId( ) + " " + number_order );
            GridPane paneOrder = map_panes.get( key_order );
            if( paneOrder != null ) {
                // Item panes are direct children of a block, while line panes sit inside their
                // line container next to the header, hence the second level of the scan.
                for( Node node : paneOrder.getChildren() ) {
                    if( node instanceof PaneProductLine ) {
                        setOpacity( ( ( PaneProductLine ) node ), appConfig.getColorValidProduct( ) );
                        // The frozen times here use the order's creation time, not each line's.
                        deleteLabelTime( ( ( PaneProductLine ) node ).getLabelTime(), order.getId(), order.getCreated() );
                    } else {
                        if( node instanceof GridPane ) {
                            for( Node childNode : ( ( GridPane ) node ).getChildren() ) {
                                if( childNode instanceof PaneProductLine ) {
                                    setOpacity( ( ( PaneProductLine ) childNode ), appConfig.getColorValidProduct( ) );
                                    deleteLabelTime( ( ( PaneProductLine ) childNode ).getLabelTime(), order.getId( ), order.getCreated( ) );
                                }
                            }
                        }
                    }
                }
            }
        }

        ExecutorService execValidLine = Executors.newSingleThreadExecutor( );
        execValidLine.execute( new Runnable( ) {
            public void run( ) {

                // Valider le statut des lignes
                for ( LineOrder line : order.getLineOrderCollection( ) ) {
                    // This pass gives false as the last argument, where single-line and
                    // single-item validations give true.
                    if( !line.getStatus( ).equals( PREPARED ) ) {
                        lineService.changeStatusLine( line, PREPARED, appConfig.getColorValidProduct( ), false );
                    }

                    // Valider le statut des items
                    if( !line.isMixedProduct() ) {
                        for ( Item item : line.getItemCollection( ) ) {
                            if ( item.getStatus( ) != null && !item.getStatus( ).equals( FINISHED ) ) {
                                lineService.validItem( item.getId( ), order.getId( ), FINISHED, appConfig.getColorValidProduct( ), false );
                            }
                        }
                    }
                }

                // Runs only after every line and item write in this task.
                orderService.setOrderUpdateDate( order.getId() );

            }
        } );
        execValidLine.shutdown( );

        // Imprimer les étiquettes
        if ( printer_valid  ) {
            ExecutorService execPrint = Executors.newSingleThreadExecutor();
            execPrint.execute(new Runnable() {
                @Override
                public void run() {
                    for ( LineOrder line : order.getLineOrderCollection() ) {
                        if( !line.getStatus( ).equals( PREPARED ) ) {
                            String type_order_line = line.getIdOrder().getType();
                            int num_bipper = line.getIdOrder().getBipper();
                            String num_order_line = line.getIdOrder().getNumOrder(appConfig.isAddHourToNumberOrder());
                            try {
                                printLabel(line, line.getIdOrder().getNumber_products(), num_bipper, type_order_line, num_order_line);
                            } catch (Exception ex) {
                                LogToFile.log("severe", ex.getMessage(), ex);
                            }
                        }
                    }
                }
            });
            execPrint.shutdown();
        }

        // Set without waiting for the background writes, so the screen state changes immediately.
        order.setPrepared( true );
    }

    /**
     * Second step for an order: if it is not yet prepared, the call prepares it like a header
     * click. Once prepared, the order is removed from the screen and its lines are set to finished
     * in the background. The clone taken first is what the background task works on, since the
     * order is dropped from orders right after.
     */
    private void changeOrderState( OrderInfo order ) {
        if( order != null ) {
            if( !order.isPrepared( ) ) {
                setPreparedOrder( order );
            } else {
                OrderInfo orderInfo = ( OrderInfo ) order.clone( );

                // Removes every block key from "id" to "id n" before the order's entry in
                // duplicates_orders is dropped.
                for( int number_order = 0; number_order <= duplicates_orders.get( order.getId( ) ); number_order++ ) {
                    map_panes.remove( ( number_order == 0 ) ? String.valueOf( order.getId( ) ) : ( order.getId( ) + " " + number_order ) );
                }
                duplicates_orders.remove( order.getId( ) );
                nodesTime.remove( order.getId() );
                orders.remove( order );

                // Only the remaining blocks are repaginated; nothing is reloaded from the service.
                addPaneOrder( );

                ExecutorService exec = Executors.newSingleThreadExecutor( );
                exec.execute( new Runnable( ) {
                    public void run( ) {
                        if ( order != null) {
                            orderService.changeStatusLinesByOrder( orderInfo, FINISHED );
                        }
                    }
                } );
                exec.shutdown( );
            }
        }
    }

    /**
     * Dimming adds the opacity class and paints the valid-product label; a null or empty color
     * falls back to the configured valid color.
     */
    private void setOpacity( PaneProductLine pane, String color ) {
        String val_color = ( color != null && !color.isEmpty( ) ) ? color : appConfig.getColorValidProduct( );
        pane.getStyleClass( ).add( "opacity_50" );
        if ( pane.getLabelValidProduct( ) != null ) {
            pane.getLabelValidProduct( ).setStyle( "-fx-background-color :" + val_color );
        }
    }

    /**
     * Shows the yes/no modal; the order is finished only if the user confirms. The modal is
     * created on first use and loaded again on each call, while a new hidden-event listener is
     * attached for each call.
     */
    public void confirmFinishOrder( OrderInfo order ) {

        try {
            mActionEventInitOrder = new EventHiddenModal( ) {
                Boolean result = false;
                @Override
                public void onHidden() {
                    // Valider la commande si confirmé
                    if( result ) {
                        // Runs on hide only when the controller reported confirmation; the
                        // references are cleared afterwards so the next call starts fresh.
                        changeOrderState( order );
                    }
                    // Détruire les events

                    mLazyModalInitOrder.destroyEvents();
                    mModalConfirmationController = null;
                    mActionEventInitOrder = null;
                }

                @Override
                public void onHidden( AppLoaderBuilder mBuilder ) {
                    // The result comes from the controller captured after load, or from the
                    // builder when that reference has already been cleared.
                    if( mModalConfirmationController != null ) {
                        result = mModalConfirmationController.getResult();
                    } else {
                        if( mBuilder != null && mBuilder.getController() != null ) {
                            mModalConfirmationController = ( ModalConfirmationController ) mBuilder.getController();
                            result = mModalConfirmationController.getResult();
                        }
                    }

                    onHidden();
                }
            };
            if( mLazyModalInitOrder == null ) {
                mLazyModalInitOrder = new LazyModal( StageStyle.UNDECORATED, getStage( ), "/fxml/popup_confirmation.fxml", new Dimension( 400, 150 ) );
            }
            mLazyModalInitOrder.setEventHiddenModal( mActionEventInitOrder );
            mLazyModalInitOrder.load();
            // The controller is fetched after load, so configureText sets the title, message and
            // both button captions on the loaded view.
            mModalConfirmationController = ( ModalConfirmationController ) mLazyModalInitOrder.getLoader().getController();
            mModalConfirmationController.configureText( "Valider la commande", "Voulez-vous vraiment valider la commande ?", "Confirmer", "Annuler" );

        } catch( Exception ex ) {
            LogToFile.log( "severe", ex.getMessage(), ex );
        }
    }

    /**
     * Writes the elapsed minutes from Utils.getTimeElapsed as text; a value of 7 gives "7 min".
     */
    private void setTimeElapsed( Label labelTime, Date created ) {
        long created_time = created.getTime();
        int minutes = Utils.getTimeElapsed( created_time, null );

        StringBuilder str_time = new StringBuilder( );
        str_time.append(String.valueOf( minutes ));
        str_time.append( " min" );

        labelTime.setText( str_time.toString() );
    }

    /**
     * Freezes a label at its final time and stops its updates by removing it from the order's
     * list; nothing happens when the order has no list or the label is null.
     */
    private void deleteLabelTime( Label labelTime, int idOrder, Date created ) {
        if( nodesTime.get( idOrder ) != null && labelTime != null)
        {
            setTimeElapsed( labelTime, created );
            List< Label > labelsTimes = nodesTime.get( idOrder );
            labelsTimes.remove( labelTime );
        }
    }

    /**
     * Refreshes every tracked label, only in the pending view, using each order's creation time;
     * it is called on the JavaFX thread from the clock timer.
     */
    private void reloadTimes() {
        if( orders != null && type_orders != null && type_orders.equals( PENDING ) ) {
            for( OrderInfo order : orders ) {
                if( nodesTime != null && nodesTime.get( order.getId( ) ) != null ) {
                    List< Label > labelsTime = nodesTime.get( order.getId( ) );
                    if( labelsTime != null ) {
                        for( Label label_time_order : labelsTime ) {
                            if( label_time_order != null ) {
                                setTimeElapsed( label_time_order, order.getCreated( ) );
                            }
                        }
                    }
                }
            }
        }
    }
}
