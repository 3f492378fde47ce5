/*
 * Text watcher that recolours a given view as text is typed: non-empty text gives the highlight_on
 * colour, and empty text gives highlight_off. Both colours are read from resources once, in the
 * constructor, and only afterTextChanged does any work.
 */
package com.dalrovel.weline.tools;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dalrovel.weline.R;

public class SendButtonHighlighter implements TextWatcher {

    //--------------------------------------------------------------------------------------------//
    // props
    //--------------------------------------------------------------------------------------------//

    private Context context;
    /**
     * May be null or any View; only TextView instances, Button included, get recoloured, and any
     * other view is left as it is.
     */
    private View view;

    public SendButtonHighlighter(Context c, View v) {
        this.context = c;
        this.view = v;

        this.colorOn = context.getResources().getColor(R.color.highlight_on);
        this.colorOff = context.getResources().getColor(R.color.highlight_off);
    }

    //--------------------------------------------------------------------------------------------//
    // TextWatcher
    //--------------------------------------------------------------------------------------------//

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    private int colorOn;
    private int colorOff;

    @Override
    public void afterTextChanged(Editable editable) {
        // Checked after every edit, so deleting the last character switches straight back to the
        // off colour.
        if(editable.length() > 0) {
            if(this.view != null && this.view instanceof TextView)
                ((TextView)this.view).setTextColor(colorOn);
            if(this.view != null && this.view instanceof Button)
                ((Button)this.view).setTextColor(colorOn);
        }
        else {
            if(this.view != null && this.view instanceof TextView)
                ((TextView)this.view).setTextColor(colorOff);
            if(this.view != null && this.view instanceof Button)
                ((Button)this.view).setTextColor(colorOff);
        }
    }
}
