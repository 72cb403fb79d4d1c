package cn.sydatro.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.sydatro.R;

public class CustomToast extends Toast {

    /**
     * Construct an empty Toast object.  You must call {@link #setView} before you
     * can call {@link #show}.
     *
     * @param context The context to use.  Usually your {@link Application}
     *                or {@link Activity} object.
     */
    public CustomToast(Context context) {
        super(context);
    }

    /**
     * The caller always gets a toast. If inflating or finding the text view throws, the error is
     * only printed and the toast has no custom view.
     */
    public static CustomToast createToast(Context context,CharSequence text,int duration){
        CustomToast toast = new CustomToast(context);

        try{
            View view;
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.my_toast,null);

            TextView textView = (TextView) view.findViewById(R.id.my_toast_text);
            textView.setText(text);

            toast.setView(view);
            toast.setDuration(duration);
        }catch (Exception e){
            e.printStackTrace();
        }

        return toast;
    }
}
