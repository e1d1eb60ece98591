// Stand-in for the app's backend (test and start-command use only, not part of the app): the tables
// that tell the stand-in server which endpoint serves which datasets in which order, how the
// incremental loaders' request dates select rows, and where each upload lands in later downloads.
// Derived from the app's loaders (data/DL_Sync*) and uploaders (data/DL_*.Sync).
package ba.optimus.stubs.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Wire {

    /** One dataset of a download: its wire name, the row key holding its date and the request field compared with it. */
    static final class Dataset {
        final String name, rowKey, requestField;
        Dataset(String spec) {
            String[] p = spec.split(":");
            name = p[0];
            rowKey = p.length > 1 ? p[1] : null;
            requestField = p.length > 2 ? p[2] : null;
        }
    }

    /** A download endpoint: the envelope's array key and its datasets in the order the loader reads them. */
    static final class Download {
        final String arrayKey;
        final List<Dataset> sets = new ArrayList<>();
        Download(String arrayKey) { this.arrayKey = arrayKey; }
    }

    /** Where the rows an upload carries go: body key, download endpoint and dataset path, id column, answer id key, parent link, child rows. */
    static final class Upload {
        final String bodyKey, endpoint, target, idColumn, answerKey, link, childBodyKey, childList;
        Upload(String[] p) {
            bodyKey = p[1];
            endpoint = p[2].toLowerCase(Locale.ROOT);
            target = p[3];
            idColumn = p[4];
            answerKey = dash(p[5]);
            link = dash(p[6]);
            String[] c = p[7].split(":");
            childBodyKey = dash(c[0]);
            childList = c.length > 1 ? c[1] : null;
        }
    }

    // endpoint  array-key  Dataset[:row-date-key:request-date-field] ...
    private static final String DOWNLOADS = """
        visits/GET_Visits result Visits:c12:modification_date
        additional/GET_Additional result OrderStatus UOM Tax PaymentMethods DiscountGroups PaymentDates DiscountGroupActions DiscountClientProducts NotificationMessages Competitions OrderTypes Placements PlacementTypes DeliveryPlacePlacementCategories DiscountUserProducts Discounts Packages OrderTemplates ActivityPurpose CompetitionActivity
        contacts/GET_Contacts result Contacts:c20:doe
        contacts/GET_ContactsType result ContactsType:c5:doe
        products/GET_Stocks result Stocks
        products/GET_Warehouse_Stocks result Stocks
        activities/GET_Activities result Activities:c2:doe ActivityGroups:c2:doe
        project/GET_Project result Projects:c2:doe ProjectTeams
        resources/GET_Resources result Resources:c2:doe
        ActivityLog/GET_Activity_Log result ActivityLog:c34:modification_date
        additional/GET_Directions result Directions
        tasks/GET_Tasks obj Tasks:c6:doe
        forms/GET_Forms result Forms:c10:modification_date
        clients/GET_Clients result Clients:c30:doe
        additional/GET_Warehouse result Warehouses
        additional/GET_DocumentType result DocumentType
        routes/GET_Routes result Routes:c2:doe
        locations/GET_Locations result Locations:c2:doe
        events/GET_Event_Types result Types
        products/GET_Product_Free_Action_Rules result FreeActionRules
        distributors/GET_Distributors result Distributors:c2:doe
        process/GET_Process result Process
        message/GET_Messages result Messages:c11:dou
        attributes/GET_Attributes obj Attributes
        attributes/GET_Tags obj Tags
        promotions/GET_Promotions result Promotions
        planogram/GET_Planograms result Planograms
        RetailProductActivity/GET_RetailProductActivity result RetailProductActivity
        pricelist/GET_Purchase_Price result PurchasePrice
        additional/GET_Suppliers result Suppliers
        additional/GET_Currency result Currency
        clients/GET_Clients_Data result ClientsData DeliveryPlaceData
        additional/GET_ExpenseType result ExpenseType
        User/GET_Associations result Associations
        additional/GET_RecordType result RecordType
        additional/GET_RecordCause result RecordCause
        additional/GET_ApprovementType result ApprovementType
        Finance/GET_Credit_Limits result CreditLimits
        orders/GET_Orders result Orders:c27:modification_date
        products/GET_Products result Products:c2:doe Product_Category:c2:doe_category Product_Brand:c2:doe_brand Product_Type:c2:doe_type
        products/GET_Products_Associations result Product_Related Product_Similar Product_Replacement
        pricelist/GET_Pricelist result Pricelist
        products/GET_Assortments result Assortments:c5:doe
        documents/GET_Documents result Documents:c2:doe
        poll/GET_Polls result Polls:c4:doe
        """;

    // upload endpoint  body-key  download endpoint  dataset[/list...]  id-column  answer-id-key  parent-link-column  child-body-key:list
    private static final String UPLOADS = """
        ActivityLog/POST_Activity_Log item ActivityLog/GET_Activity_Log ActivityLog id ID - -
        contacts/POST_Contacts item contacts/GET_Contacts Contacts contact_id contact_id - -
        message/POST_Message item message/GET_Messages Messages message_id id - -
        routes/POST_Route item routes/GET_Routes Routes route_id RouteID - -
        tasks/POST_Task item tasks/GET_Tasks Tasks task_id - - -
        tasks/POST_TaskLog item tasks/GET_Tasks Tasks/l0 task_log_id task_log_id task_id -
        poll/POST_Polls items poll/GET_Polls Polls/l2 answer_log_id AnswerLogID poll_id -
        attributes/POST_Attribute item attributes/GET_Attributes Attributes/l0/l0 attribute_value_log_id ID attribute_value_id -
        Clients/MobileUpdates Clients clients/GET_Clients Clients client_id - - -
        Clients/MobileUpdates DeliveryPlaces clients/GET_Clients Clients/l0 delivery_place_id - client_id -
        visits/POST_Visit item visits/GET_Visits Visits visit_id id - -
        orders/POST_Order item orders/GET_Orders Orders order_id id - items:l0
        documents/POST_Document item documents/GET_Documents Documents document_id id - -
        forms/POST_Form item forms/GET_Forms Forms form_id id - -
        """;

    // dataset[/list...]  key=column ... (the loaders' key -> local column maps of the datasets uploads feed)
    private static final String FIELDS = """
        Visits c10=visit_id c3=option_id c4=item_id c6=latitude c7=longitude c5=dt c0=start_dt c1=end_dt c8=note c9=user_id c11=data c13=uid c14=is_deleted c15=active c12=modification_date
        Contacts c0=contact_id c1=client_id c2=delivery_place_id c3=location_id c4=contact_type_id c5=contact_type c6=first_name c7=last_name c8=email c9=password c10=telephone c11=fax c12=mobile c13=website c14=address c15=region c16=postal_code c17=pobox c18=city c19=country_id c20=doe c21=active c22=data c23=uid
        ActivityLog c0=is_deleted c32=id c36=active c1=doe c12=item_id c17=option_id c26=start_time c27=end_time c18=project_id c2=activity_id c24=start_latitude c25=start_longitude c7=end_latitude c8=end_longitude c33=billable c31=version c21=data c15=locked c4=note c6=duration c11=ip c14=licence c9=group_id c16=media_id c28=travel_order_id c22=inventory_item_id c23=inventory_option_id c5=deviation c30=user_name c10=group_name c13=item_name c20=prolific c35=uid c34=modification_date
        Tasks c0=task_id c1=account_id c2=name c3=description c4=data c5=drc c6=doe c7=is_deleted c8=active c9=uid
        Tasks/l0 c0=task_log_id c1=task_id c2=task_status_id c3=note c4=latitude c5=longitude c6=data c7=doe c8=active
        Forms c0=doe c2=active c3=data c5=form_id c6=option_id c8=uid c9=is_deleted c10=modification_date c11=for_item_id c12=for_option_id c13=latitude c14=longitude c15=note
        Clients c3=check_credit_limit c8=client_id c20=name c28=code c14=description c22=telephone c16=fax c19=mobile c15=email_address c29=website c2=address c7=city c9=country_id c10=credit_limit c21=revenue c11=current_limit c13=max_order_value c12=max_order_count c17=latitude c18=longitude c24=id_number c25=pdv_number c23=wat_number c27=owner c26=wat_type c31=discount_percentage c32=payment_delay c33=delivery_delay c34=data c30=doe c35=category_id c36=category_name c37=group_id c38=group_name c5=active
        Clients/l0 c10=delivery_place_id c4=client_id c6=code c9=name c2=address c3=city c15=responsible_person c12=telephone c11=priority c13=latitude c14=longitude c1=active c7=doe c16=data c17=description
        Routes c1=active c2=doe c3=route_id c4=name c5=data c6=description c7=code
        Messages c0=message_id c1=option_id c2=data c3=type_id c4=sender_id c5=receiver_id c6=group_id c8=doe c9=dos c10=active c11=dou c12=uid
        Attributes c0=attribute_id c1=name c2=account_id c3=description c4=active c5=option_id c6=data c7=doe
        Attributes/l0 c0=attribute_value_id c1=name c2=description c3=data c4=active c5=doe
        Attributes/l0/l0 c0=attribute_value_log_id c2=item_id c3=data c4=active c5=doe
        Orders c5=order_id c8=option_id c7=account_id c9=user_id c11=payment_method_id c12=order_date c13=order_reference c14=relation c19=note c15=deliver_date c16=payment_date c17=total c18=tax_total c20=discount_percentage c21=discount_total c22=grand_total c25=status c23=latitude c24=longitude c25=order_status_id c10=item_id c4=doe c2=active c1=is_deleted c28=uid c27=modification_date
        Orders/l0 c1=client_discount_percentage c0=discount_percentage c6=discount_total c7=grand_total c8=note c9=price_rt c10=price_ws c11=product_id c12=product_name c13=quantity c14=tax c15=tax_total c16=total c2=user_discount_percentage c4=discount_group_action_percentage c3=discount_group_percentage c5=discount_product_percentage
        Documents c4=document_id c11=type c2=dt c8=document_type c16=file_name c17=file_size c15=file_content_type c3=data c7=name c6=description c9=latitude c10=longitude c12=option_id c13=item_id c14=url c0=is_deleted c1=active c18=uid c19=user_id
        Polls c0=is_deleted c1=active c4=doe c5=drc c6=name c8=poll_id
        Polls/l2 c0=answer_log_id c1=user_id c2=client_id c3=object_id c4=poll_id c5=question_id c6=answer_id c7=free_txt c8=drc
        """;

    /** Datasets whose rows must always carry "l0" (the loader writes a row when it reaches l0), with how deep. */
    static final Map<String, Integer> NEEDS_L0 = Map.of("Orders", 1, "Attributes", 2);

    static final Map<String, Download> downloads = new LinkedHashMap<>();
    static final Map<String, List<Upload>> uploads = new LinkedHashMap<>();
    /** dataset path -> (column -> row key) */
    static final Map<String, Map<String, String>> fields = new LinkedHashMap<>();

    static {
        for (String line : DOWNLOADS.strip().split("\n")) {
            String[] p = line.trim().split("\\s+");
            Download d = new Download(p[1]);
            for (int i = 2; i < p.length; i++) d.sets.add(new Dataset(p[i]));
            downloads.put(p[0].toLowerCase(Locale.ROOT), d);
        }
        for (String line : UPLOADS.strip().split("\n")) {
            String[] p = line.trim().split("\\s+");
            uploads.computeIfAbsent(p[0].toLowerCase(Locale.ROOT), k -> new ArrayList<>()).add(new Upload(p));
        }
        for (String line : FIELDS.strip().split("\n")) {
            String[] p = line.trim().split("\\s+");
            Map<String, String> m = new LinkedHashMap<>();
            for (int i = 1; i < p.length; i++) {
                String[] kv = p[i].split("=");
                m.put(kv[1], kv[0]);
            }
            fields.put(p[0], m);
        }
    }

    private static String dash(String s) { return s.equals("-") ? null : s; }

    private Wire() { }
}
