/*
 * Retrofit callback for the dial tab's plain-text balance request.
 */
package com.caldevan;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Shows the balance the operator's balance link answered, as "Bal:<balance>".
 */
public class BalanceCallback implements Callback<String> {
    private final Dial_Activity activity;

    public BalanceCallback(Dial_Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(Call<String> call, Response<String> response) {
        // A null body still shows the "Bal:" prefix with nothing after it.
        String balance = response.body();
        activity.balanceText.setText("Bal:" + (balance != null ? balance.trim() : ""));
    }

    @Override
    public void onFailure(Call<String> call, Throwable t) {
        // On failure the label keeps its previous text.
        t.printStackTrace();
    }
}
