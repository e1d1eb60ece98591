package ba.optimus.activities.orders.approvement;

import android.os.Bundle;

import ba.optimus.R;
import ba.optimus.data.DL_Products;
import ba.optimus.helpers.BaseActivity;
import ba.optimus.helpers.Common;
import ba.optimus.helpers.optimus;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.util.List;

/**
 * Camera barcode scanner. The first code read is posted on the bus as PRODUCT_SCANNED, like a
 * Bluetooth scanner's input (BluetoothService.processInput): the product found by the barcode, or
 * a null node when none has it. The product tracker (option_id 122) gets the code itself, as
 * {"barcode": code}. Then the screen closes.
 */
public class BarcodeActivity extends BaseActivity implements BarcodeCallback {

    DecoratedBarcodeView barcodeView;
    long option_id = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_barcode);
        try {
            option_id = getIntent().getLongExtra("option_id", 0L);
            barcodeView = findViewById(R.id.barcode_scanner);
            barcodeView.decodeSingle(this);
        } catch (Exception e) {
            optimus.AddError("BarcodeActivity", e.getMessage(), e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        barcodeView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        barcodeView.pause();
    }

    @Override
    public void barcodeResult(BarcodeResult result) {
        try {
            String code = result.getText();
            JsonNode node;
            if (option_id == 122) {
                ObjectNode barcode = JsonNodeFactory.instance.objectNode();
                barcode.put("barcode", code);
                node = barcode;
            } else {
                node = DL_Products.GET_By_Barcode(code);
            }
            Common.send_broadcast("PRODUCT_SCANNED", node, null);
        } catch (Exception e) {
            optimus.AddError("BarcodeActivity barcodeResult", e.getMessage(), e);
        }
        finish();
    }

    @Override
    public void possibleResultPoints(List<ResultPoint> resultPoints) {
    }
}
