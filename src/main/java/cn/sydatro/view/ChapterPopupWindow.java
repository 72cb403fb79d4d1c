/*
 * Popup that shows a list of Chapter items above a translucent shade, where a tap on the shade
 * closes it. The constructor builds a vertical container with the list first and the shade after
 * it, and gives the list its adapter, divider and a transparent cache hint. showAsDropDown sizes
 * the window before showing on API 24 and later, and it consults the time that dismiss records, so
 * showing right after a close is ignored. setChapters and setOnItemClickListener forward to the
 * adapter and the list, so they can be called before or after the popup is shown.
 */
package cn.sydatro.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import adapter.ChapterAdapter;

import cn.sydatro.R;
import cn.sydatro.domain.Chapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 兼容android 7.0版本，完成函数showAsDropDown的重写
 */
public class ChapterPopupWindow extends PopupWindow {

    private ChapterAdapter adapter;

    private ListView listView;

    private Context context;

    /**
     * Starts at 0, so the first show is never blocked; each dismiss overwrites it.
     */
    private long lastDismissTime = 0L;

    public ChapterPopupWindow(Context c){
        // Starts with an empty list; setChapters supplies the data later through the same adapter.
        this(c,new ArrayList<Chapter>());
    }

    public ChapterPopupWindow(Context c, List<Chapter> chapters){

        //调用父类构造，传入contentview及尺寸
        super(null,ListView.LayoutParams.MATCH_PARENT,ListView.LayoutParams.MATCH_PARENT);
        this.context = c;

        LinearLayout llContainer = new LinearLayout(c);
        llContainer.setOrientation(LinearLayout.VERTICAL);

        listView = new ListView(c);
        llContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        listView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
        adapter = new ChapterAdapter(c,chapters);
        listView.setAdapter(adapter);

        //设置分隔线
        Resources r = c.getResources();
        listView.setDivider(new ColorDrawable(r.getColor(R.color.line_gray)));
        listView.setDividerHeight(1);

        listView.setCacheColorHint(r.getColor(android.R.color.transparent));

        View shadeView = new View(c);
        shadeView.setBackgroundColor(Color.parseColor("#77000000"));
        shadeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guarding on isShowing keeps a redundant tap from calling dismiss again and
                // moving the recorded dismiss time.
                if(isShowing()){
                    dismiss();
                }
            }
        });

        llContainer.addView(listView);
        llContainer.addView(shadeView);

        setContentView(llContainer);
        setOutsideTouchable(true);
        // Outside-touchable together with a non-null background lets a touch outside the window
        // close it through dismiss.
        setBackgroundDrawable(new BitmapDrawable());

    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener){
        this.listView.setOnItemClickListener(listener);
    }

    public void setChapters(List<Chapter> chapters){
        adapter.setData(chapters);
    }

    @Override
    public void showAsDropDown(View anchor) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Rect rect = new Rect();
            anchor.getGlobalVisibleRect(rect);
            // Height becomes the space from the anchor's visible bottom to the screen bottom, e.g.
            // a 1920-pixel screen and an anchor bottom of 200 give 1720.
            int h = anchor.getResources().getDisplayMetrics().heightPixels - rect.bottom;
            setHeight(h);
        }

        // 关闭后500毫秒内不再弹出
        if(System.currentTimeMillis() - lastDismissTime >= 500){
            super.showAsDropDown(anchor);
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Recorded after the window closes; if the same tap that closed it via an outside touch
        // then asks to show it again, the request falls inside the delay and is ignored.
        lastDismissTime = System.currentTimeMillis();
    }

    @Override
    public boolean isShowing() {
        return super.isShowing();
    }
}
