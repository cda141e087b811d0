package studio.privelor.agent;

import android.widget.EditText;

import java.util.concurrent.Callable;
import java.util.function.Supplier;

import org.json.JSONArray;

/**
 * Carries the values captured by a lambda in MainActivity.showProvider, with f$0 as the receiver.
 * The arrays are held by reference, not copied.
 */
public final class MainActivity$$ExternalSyntheticLambda226 implements Callable {
    public final MainActivity f$0;
    public final Callable f$1;
    public final EditText f$2;
    public final EditText f$3;
    public final boolean[] f$4;
    public final String[] f$5;
    public final Supplier f$6;
    public final String[] f$7;
    public final JSONArray[] f$8;

    public MainActivity$$ExternalSyntheticLambda226(MainActivity mainActivity, Callable callable, EditText firstField, EditText secondField, boolean[] flags, String[] firstValues, Supplier supplier, String[] secondValues, JSONArray[] arrays) {
        this.f$0 = mainActivity;
        this.f$1 = callable;
        this.f$2 = firstField;
        this.f$3 = secondField;
        this.f$4 = flags;
        this.f$5 = firstValues;
        this.f$6 = supplier;
        this.f$7 = secondValues;
        this.f$8 = arrays;
    }

    @Override
    public final Object call() throws Exception {
        // Calls the instance method on f$0, passing the remaining fields in the order they were
        // captured.
        return this.f$0._lambda$showProvider$14$studio_privelor_agent_MainActivity(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8);
    }
}
