package studio.privelor.agent;

import android.widget.EditText;

import java.util.concurrent.Callable;
import java.util.function.Supplier;

/**
 * Carries the values captured by a lambda in MainActivity.showProvider. The arrays are shared by
 * reference, so writes to their elements on either side are visible to the other.
 */
public final class MainActivity$$ExternalSyntheticLambda225 implements Callable {
    public final Supplier f$0;
    public final String[] f$1;
    public final ProviderPreset f$2;
    public final EditText f$3;
    public final EditText f$4;
    public final EditText f$5;
    public final boolean[] f$6;
    public final String[] f$7;
    public final boolean[] f$8;

    public MainActivity$$ExternalSyntheticLambda225(Supplier supplier, String[] firstValues, ProviderPreset preset, EditText firstField, EditText secondField, EditText thirdField, boolean[] firstFlags, String[] secondValues, boolean[] secondFlags) {
        this.f$0 = supplier;
        this.f$1 = firstValues;
        this.f$2 = preset;
        this.f$3 = firstField;
        this.f$4 = secondField;
        this.f$5 = thirdField;
        this.f$6 = firstFlags;
        this.f$7 = secondValues;
        this.f$8 = secondFlags;
    }

    @Override
    public final Object call() throws Exception {
        // Forwards every captured value, in the constructor's order, to the static
        // _lambda$showProvider$13.
        return MainActivity._lambda$showProvider$13(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8);
    }
}
