/*
 * Shows an intro dialog that only its single button can close. Clicking it calls the optional
 * KnownListener and then dismisses the dialog.
 */
package cn.sydatro.view;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;

import cn.sydatro.R;

import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

public class SmartBrushIntroDialog extends Dialog {

    private LayoutInflater inflater;
    private Context context;
    private KnownListener knownListener;

    public interface KnownListener{
        void onKnown();
    }
    public SmartBrushIntroDialog(@NonNull Context context) {
        super(context, R.style.dialog_style);
        this.context = context;
        init();
    }

    private void init() {
        inflater = LayoutInflater.from(context);
        View layout = inflater.inflate(R.layout.dialog_smartbrushintroduce, null);
        setContentView(layout);
        setCanceledOnTouchOutside(false);
        // Both cancel paths are switched off, so back presses and outside touches do nothing and
        // the button is the only way to close the dialog.
        setCancelable(false);
        layout.findViewById(R.id.bt_knowed).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTraceEngine.onClickEventEnter(v, this);
            	// The listener is read at click time, so it may be set after construction; if it
            	// is null, the click just dismisses.
            	if(knownListener!=null){
            		knownListener.onKnown();
            	}
                dismiss();
                NBSEventTraceEngine.onClickEventExit();
            }
        });
    }

    public void setKnownListener(KnownListener knownListener) {
        this.knownListener = knownListener;
    }
}
