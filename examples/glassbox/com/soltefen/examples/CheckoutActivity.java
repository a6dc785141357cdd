package com.soltefen.examples;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/** The example's checkout screen: a pay button, a total label, a card number field and a help button with no listener. */
public class CheckoutActivity extends Activity {

    public Button pay;
    public TextView total;
    public EditText card;
    public Button help;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        pay = new Button(this);
        pay.setId(android.R.id.button1);
        pay.setText("Pay now");
        pay.setOnClickListener(v -> total.setText("Paid"));
        total = new TextView(this);
        total.setId(android.R.id.text1);
        total.setText("Total: 42.00");
        card = new EditText(this);
        card.setId(android.R.id.edit);
        card.setHint("Card number");
        help = new Button(this);
        help.setId(android.R.id.button2);
        help.setText("Help");
        layout.addView(pay);
        layout.addView(total);
        layout.addView(card);
        layout.addView(help);
        setContentView(layout);
    }
}
