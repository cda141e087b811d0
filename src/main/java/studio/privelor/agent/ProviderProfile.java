/*
 * Holds the provider form's fields and shared arrays so that MainActivity.providerProfile can run
 * later as a Callable. call passes every field to that method and computes nothing itself, so the
 * profile reflects the fields' contents at call time, not when this object was built.
 */
package studio.privelor.agent;

import android.widget.EditText;

import java.util.concurrent.Callable;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the whole profile of the provider form in MainActivity.showProvider, with activity as the
 * receiver. The arrays are held by reference, not copied.
 */
public final class ProviderProfile implements Callable<JSONObject> {
    /**
     * The receiver whose providerProfile instance method call invokes.
     */
    public final MainActivity activity;
    public final Callable<JSONObject> values;
    public final EditText context;
    public final EditText maxOutput;
    /**
     * Arrays act as mutable holders, so element writes made after construction are seen when call
     * runs.
     */
    public final boolean[] stream;
    public final String[] reasoningPreference;
    public final Supplier<String> currentAddress;
    public final String[] modelListAddress;
    public final JSONArray[] models;

    public ProviderProfile(MainActivity activity, Callable<JSONObject> values, EditText context, EditText maxOutput, boolean[] stream, String[] reasoningPreference, Supplier<String> currentAddress, String[] modelListAddress, JSONArray[] models) {
        this.activity = activity;
        this.values = values;
        this.context = context;
        this.maxOutput = maxOutput;
        this.stream = stream;
        this.reasoningPreference = reasoningPreference;
        this.currentAddress = currentAddress;
        this.modelListAddress = modelListAddress;
        this.models = models;
    }

    /**
     * Any exception thrown by providerProfile propagates unchanged to the caller.
     */
    @Override
    public final JSONObject call() throws Exception {
        // Calls the instance method on activity, passing the remaining fields in the order they
        // were captured.
        return this.activity.providerProfile(this.values, this.context, this.maxOutput, this.stream, this.reasoningPreference, this.currentAddress, this.modelListAddress, this.models);
    }
}
