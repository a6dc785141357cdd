package com.solraren.examples

import android.app.Activity
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

/**
 * The host's first screen: a list of products (a ListView with the framework id `list`).
 */
class HomeActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(ListView(this).apply {
            id = android.R.id.list
            adapter = ArrayAdapter(context, android.R.layout.simple_list_item_1, listOf("Tent", "Stove", "Lamp"))
        })
    }
}

/**
 * The host's second screen: one product's summary (a LinearLayout with the framework id `summary`).
 */
class ProductActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LinearLayout(this).apply {
            id = android.R.id.summary
            orientation = LinearLayout.VERTICAL
            addView(TextView(context).apply { text = "Tent, 2 persons" })
            addView(TextView(context).apply { text = "129 EUR" })
        })
    }
}
