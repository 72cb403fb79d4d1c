/*
 * Two-choice dialog using the AlertDialog style, with its layout inflated and wired in the
 * constructor. Tapping either option row reports a fixed integer to the registered listener and
 * then closes the dialog. The handlers read the listener field at click time, so it can be set
 * after construction; with none set, a tap only dismisses.
 */
package cn.sydatro.view;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;

import cn.sydatro.R;

public class BrushTypeDialog extends Dialog {

    private Context context;
    private LayoutInflater inflater;

    public BrushTypeDialog(@NonNull final Context context) {
        super(context, R.style.AlertDialog);
        this.context = context;

        initViews();
    }

    private void initViews(){

        inflater = LayoutInflater.from(context);

        View contentView = inflater.inflate(R.layout.dialog_brushtypechoose,null);
        setContentView(contentView);

        // The order row reports 1 and the brush row below reports 2; the dismiss runs whether or
        // not a listener is set.
        contentView.findViewById(R.id.lyt_choose_order).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener!=null){
                    listener.onTypeSelected(1);
                }
                dismiss();
            }
        });

        contentView.findViewById(R.id.lyt_choose_brush).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener!=null){
                    listener.onTypeSelected(2);
                }
                dismiss();
            }
        });
    }


    private OnTypeChosenListener listener;

    public void setOnTypeChosenListener(OnTypeChosenListener listener){
        this.listener = listener;
    }

    public interface OnTypeChosenListener{
        public void onTypeSelected(int type);
    }
}
