/*
 * Shows a purchase screen for one item and hands the purchase request to the hosting activity.
 * newInstance stores sku and price in the arguments, which onCreate reads back; the price and
 * button stay hidden until the host calls setSkuDetails. Pressing the button disables it and calls
 * the activity's OnPurchaseListener.onPurchase, and the host then reports the outcome with
 * purchaseCompleted or purchaseError, which reuse the price text for the message and hide the
 * button. These three host calls use view fields, so they need onCreateView to have run first.
 */
package com.evmerex.drivesyncrypt.ui;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.evmerex.drivesyncrypt.R;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link PurchaseFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class PurchaseFragment extends Fragment {

    // the fragment initialization parameters
    private static final String ARG_SKU = "sku";
    /**
     * Bundle keys shared by newInstance and onCreate.
     */
    private static final String ARG_PRICE = "price";

    /**
     * sku and price come from the arguments; setSkuDetails later overwrites price and sets
     * skuTitle.
     */
    private String sku;
    private String skuTitle;
    private String price;

    private Button btnPurchase;
    private TextView tvSkuTitle;
    private TextView tvPrice;

    private OnPurchaseListener mListener;

    public PurchaseFragment() {

    }

    public static PurchaseFragment newInstance(String sku, String price) {

        PurchaseFragment fragment = new PurchaseFragment();
        Bundle args = new Bundle();
        args.putString(ARG_SKU, sku);
        args.putString(ARG_PRICE, price);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Arguments are null when the no-argument constructor is used directly, and the fields
        // then stay null.
        if (getArguments() != null) {
            sku = getArguments().getString(ARG_SKU);
            price = getArguments().getString(ARG_PRICE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view =  inflater.inflate(R.layout.fragment_purchase, container, false);

        tvSkuTitle = (TextView) view.findViewById(R.id.tvSkuTitle);
        tvPrice = (TextView) view.findViewById(R.id.tvPrice);
        // Price and button stay hidden until setSkuDetails has values to show.
        tvPrice.setVisibility(View.GONE);
        btnPurchase = (Button) view.findViewById(R.id.btnPurchase);
        btnPurchase.setVisibility(View.GONE);
        btnPurchase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onButtonPressed();
            }
        });

        return view;
    }

    /**
     * Nothing in this fragment re-enables the button; the result methods hide it instead.
     */
    public void onButtonPressed() {
        // disable the purchase button to avoid double clicking
        btnPurchase.setEnabled(false);
        btnPurchase.setTextColor(getResources().getColor(R.color.dim_foreground_disabled_material_light));
        // mListener is null after onDetach, so a press then only disables the button.
        if (mListener != null) {
            mListener.onPurchase();
        }
    }

    public void setSkuDetails(String skuTitle, String price) {
        this.skuTitle = skuTitle;
        this.price = price;
        tvSkuTitle.setText(skuTitle);
        tvPrice.setText(price);
        tvPrice.setVisibility(View.VISIBLE);
        btnPurchase.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The hosting activity must implement OnPurchaseListener, or attaching fails with a
            // ClassCastException.
            mListener = (OnPurchaseListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so a detached fragment does not call into its old activity.
        mListener = null;
    }

    public void purchaseCompleted() {
        tvPrice.setText("Purchase completed successfully!");
        tvPrice.setVisibility(View.VISIBLE);
        btnPurchase.setVisibility(View.GONE);
    }

    public void purchaseError(int responseCode) {
        // The raw response code is shown in the message in place of the price.
        tvPrice.setText("There was an error(" + responseCode + ") during purchase.\nPlease try again later.");
        tvPrice.setVisibility(View.VISIBLE);
        btnPurchase.setVisibility(View.GONE);
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to be notified when the purchase button is pressed.
     */
    public interface OnPurchaseListener {

        public void onPurchase();
    }

}
