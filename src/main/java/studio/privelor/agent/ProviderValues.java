/*
 * Bundles the provider form's inputs and shared flag arrays so that the static
 * MainActivity.providerValues can run later as a Callable. Nothing is read at construction: every
 * EditText, supplier and array element is read only when call runs.
 */
package studio.privelor.agent;

import android.widget.EditText;

import java.util.concurrent.Callable;
import java.util.function.Supplier;

import org.json.JSONObject;

/**
 * Reads the connection values of the provider form in MainActivity.showProvider. The arrays are
 * shared by reference, so writes to their elements on either side are visible to the other.
 */
public final class ProviderValues implements Callable<JSONObject> {
    /**
     * The address supplier is queried only inside providerValues, so it yields the address current
     * at call time.
     */
    public final Supplier<String> currentAddress;
    public final String[] pendingHeaderUrl;
    public final ProviderPreset preset;
    public final EditText modelId;
    public final EditText label;
    public final EditText key;
    /**
     * Flag holders shared with the form, where writes to the first element are seen by this
     * object.
     */
    public final boolean[] clearKey;
    public final String[] pendingHeaders;
    public final boolean[] clearHeaders;

    public ProviderValues(Supplier<String> currentAddress, String[] pendingHeaderUrl, ProviderPreset preset, EditText modelId, EditText label, EditText key, boolean[] clearKey, String[] pendingHeaders, boolean[] clearHeaders) {
        this.currentAddress = currentAddress;
        this.pendingHeaderUrl = pendingHeaderUrl;
        this.preset = preset;
        this.modelId = modelId;
        this.label = label;
        this.key = key;
        this.clearKey = clearKey;
        this.pendingHeaders = pendingHeaders;
        this.clearHeaders = clearHeaders;
    }

    /**
     * The target is static, so no activity instance is needed, and any exception propagates
     * unchanged.
     */
    @Override
    public final JSONObject call() throws Exception {
        // Forwards every captured value, in the constructor's order, to the static
        // providerValues.
        return MainActivity.providerValues(this.currentAddress, this.pendingHeaderUrl, this.preset, this.modelId, this.label, this.key, this.clearKey, this.pendingHeaders, this.clearHeaders);
    }
}
