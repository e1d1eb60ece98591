/*
 * Holds a user's ids, account and name fields, credentials, locale, JSON payloads, id lists, and
 * many boolean feature flags and numeric limits. All of these are public fields read and written
 * directly, with no methods in between. Inline defaults give a new instance values everywhere
 * except the null locale, URL and three JsonNode fields.
 */
package ba.optimus.models;

import ba.optimus.helpers.optimus;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Locale;

public class User {

    public int ACCOUNT_TYPE;
    public boolean CAN_CREATE_ROUTE;
    public boolean CAN_MANAGE_CLIENT;
    public long id = 0;
    public long account_id = 0;
    /**
     * access_level_id and the two AccessLevelID fields start at -1, while the ids above start at
     * 0.
     */
    public int access_level_id = -1;
    public String account_name = "";
    public String first_name = "";
    public String last_name = "";
    public String email_address = "";
    public String password = "";
    /**
     * Null until assigned; code reading locale, URL, data, account_data or DispatchSort must
     * handle null.
     */
    public Locale locale = null;
    public int AccessLevelID_GPS = -1;
    public int AccessLevelID_MB = -1;
    public String URL;
    public JsonNode data = null;
    public JsonNode account_data = null;
    public JsonNode DispatchSort = null;
    public boolean has_delivery_place = true;
    public int delivery_delay = 0;

    /**
     * Each list starts empty rather than null, so callers can add or iterate without a null check.
     */
    public ArrayList<Long> group_list = new ArrayList<>();
    public ArrayList<Long> user_list = new ArrayList<>();
    public ArrayList<Long> client_list = new ArrayList<>();
    public ArrayList<Long> delivery_place_list = new ArrayList<>();
    public ArrayList<Long> location_list = new ArrayList<>();

    public ArrayList<Long> product_categories = new ArrayList<>();
    public ArrayList<Long> placement_categories = new ArrayList<>();
    public ArrayList<Long> out_of_stock_competition = new ArrayList<>();

    /**
     * HAS_DELIVERY_PLACE is a separate field from has_delivery_place; setting one leaves the other
     * unchanged.
     */
    public boolean SHOW_RT_PRICE = true, SHOW_WS_PRICE = true, SHOW_DISCOUNT = true,
            CUSTOM_PRICE = false, TOTALS_WITH_TAX = false, MUST_HAVE_DIRECTION = false, ADD_DISCOUNT = true,
            HAS_DELIVERY_PLACE = true, SHOW_ANNOUNCEMENT= false, STOCKS_DISABLED = false, GALLERY_PHOTO_FORBIDDEN = false;
    public int ORDER_STATUS = 1;
    public int DISCOUNT_TYPE = 0;
    /**
     * Fields here without an initializer take Java defaults: 0 for payment_delay, 0.0 for
     * discount_percentage, false for the booleans.
     */
    public int payment_delay;
    public double discount_percentage;
    public boolean GRATIS;
    public boolean ONLY_SELLING_PRICE;
    public boolean POS;
    public boolean SHIPMENT;
    public boolean REQUESTS;
    public boolean APPROVEMENT;
    public boolean RETAIL_PRODUCT_ACTIVITY;
    public boolean SHOW_DEBTS;

    /**
     * Most module flags default to true, and most other flags default to false; Sync.sync reads
     * flags of these names (ORDERS, PRODUCTS, SURVEYS, TASKS, ROUTES, LOCATIONS, DISTRIBUTORS,
     * PROCESSES and others) from optimus.getUser_2() to choose which loaders to run.
     */
    public boolean CLIENTS = true,ORDERS = true,VISITS = true, TASKS = true,
            ROUTES = true, SURVEYS = true, PRODUCTS = true, DOCUMENTS = true, REPORT_DEBTS = true,
            REPORT_SALES = true, REPORT_DAILY = true, REPORT_TEMPERATURE_SENSORS = false, FORCE_ASSORTMENTS = false,
            SHOW_FILTER_CATEGORIES = false,SHOW_PRICE_QUANTITY_RANGE = false,EXPENSES = false,SHOW_PRODUCT_MESSAGE = false,
            FORCE_PACKAGE = false, REFUND_ONLY_ACTIVE_PRODUCT = false,CUSTOM_CLIENT_DISCOUNT = false,
            EXPIRATION_DATES_ONLY_ACTIVE_PRODUCT = true, CAN_MANAGE_EVENT = false, CAN_MANAGE_PROPOSAL = false, CAN_MANAGE_MARKETING_MATERIAL = true,
            CAN_MANAGE_LOCATION = false, LOCATIONS = false, PRODUCT_PLACEMENT = false,
            PLACEMENT = false, PRODUCT_PRICE = false,DISTRIBUTION_INDEX = false,REPORT_TEMPERATURE_COLD_CHAIN = false,
            DISTRIBUTORS = false,PROCESSES = false, USE_PROCESS = false, OUT_OF_STOCK = false,
            PLACEMENT_STATE = false,COMPETITION_ACTIVITY = false, PROMOTION = false, RECORD = false,
            CAN_MANAGE_DISTRIBUTOR = false, CAN_ADD_FREE_PRODUCTS = false, MERCHANDISE_FROM_ASSORTMENT = false,
            FORCE_MERCHANDISE_FROM_ASSORTMENT = false, FORCE_REPORT_DEBTS_PREVIEW = false, RESOURCE_ALLOCATION = false,
            STORE_CHECK = true, SHOW_ONLY_ORDERED_PRODUCTS = false, REFUND_MUST_HAVE_PRODUCT_CATEGORY = false,
            LINE_OF_CREDIT_MUST_HAVE_PRODUCT_CATEGORY = false, COPY_WITHOUT_VALUES = false, JOINED = false, CUSTOM_DELIVERY_ADDRESS = false,
            PRODUCT_TRACKING = true
            ;
    public int PAYMENT_VALUE = 1;
    public int ORDER_MODEL = 0;
    public int OUT_OF_STOCK_ARTICLES_IN_ORDER = 0;
    public int ARTICLES_WITHOUT_PRICE_IN_ORDER = 0;
    public int BLOCK_CLIENTS_ORDER = 0;
    /**
     * MAX_DISCOUNT defaults to 100, and MAX_DISTANCE_FROM_LOCATION defaults to 0.
     */
    public double MAX_DISCOUNT = 100;
    public double MAX_DISTANCE_FROM_LOCATION = 0;
    public int NOTIFICATION_REFRESH_INTERVAL = 300;
    public int LOCATION_IMPORTANCE = 0;
    public boolean ENABLE_STARTUP_SYNC = true;
    public boolean LATEST_ORDER_SETUP = false;

    /**
     * Starts as an empty ObjectNode, unlike data and account_data, which start null.
     */
    public ObjectNode settings = JsonNodeFactory.instance.objectNode();

    /**
     * Built when each User is constructed, so optimus.mapperTemp must already be non-null by then.
     */
    public ArrayNode joined_users = optimus.mapperTemp.createArrayNode();
}
