package com.android.vending.billing;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for the Play Store's purchase screen that a BUY_INTENT opens. The buyer leaves it
 * without paying: it closes at once with RESULT_CANCELED and no purchase data.
 */
public class BuyActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
