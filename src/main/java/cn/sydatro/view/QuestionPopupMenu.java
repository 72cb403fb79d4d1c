/*
 * Builds the dropdown menu for the question screen. buildMenuItems collects the item labels from
 * the purchase state and the course switches, and as it does so it sets askEnabled and
 * keyPointEnabled; the constructor then binds the labels to a ListView. A click is routed by
 * comparing the label text: it shows the analysis or solution, opens the ask or knowledge-point
 * screen, or removes a wrong question, and then dismisses the menu. sourceType is read only at
 * click time, so the caller may set it after construction, and its value decides whether the host
 * is cast to QuestionAct or SolutionAct. The labels are matched as strings, so the text in
 * buildMenuItems and in the click handler must stay identical.
 */
package cn.sydatro.view;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import cn.sydatro.App;
import cn.sydatro.R;
import cn.sydatro.domain.Question;
import cn.sydatro.main.BaseActivity;
import cn.sydatro.main.HomeFragment;
import cn.sydatro.question.AskAnswerAct;
import cn.sydatro.question.KnowledgePointAct;
import cn.sydatro.question.QuestionAct;
import cn.sydatro.question.SolutionAct;
import cn.sydatro.question.UnitKnowledgePointAct;

import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 答题界面系统列表PopupWindow
 */
public class QuestionPopupMenu extends PopupWindow {
    /** 列表数据 */
    private List<String> menuItems;

    /** 来源 */
    public int sourceType;

    /** 解析模式 */
    public final int modeSolution = 0;

    /** 答题模式 */
    public final int modeQuestion = 1;

    /**
     * 附属Activity
     */
    private BaseActivity host;

    /** 有问必答开关 */
    public boolean askEnabled = false;

    /** 考点精解开关 */
    public boolean keyPointEnabled = false;

    /** 旗标 */
    public boolean flagEnabled = false;

    /**
     * 构造器;
     *
     * @param activity   来源界面Activity
     * @param canRemoveWrong 弹出的菜单是否需要加入移除错题这一项
     * @param questionIndex 当前题目在题目列表中的位置
     * @param sourceName 来源名称
     */
    public QuestionPopupMenu(final BaseActivity activity, boolean canRemoveWrong, final int questionIndex, String sourceName) {
        super(activity);
        // host is the same activity object; it is kept as a field so the click handler can call
        // showModuleLockedTip.
        host = activity;
        // 初始化条目内容
        buildMenuItems(canRemoveWrong, sourceName);

        // 初始化布局
        View contentView = LayoutInflater.from(activity).inflate(R.layout.pop_home, null);
        setContentView(contentView);

        // 设置大小
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        // 绑定器
        ListView listView = (ListView) contentView.findViewById(R.id.home_list_view);
        // The adapter gets a copy of the labels taken here, so changing menuItems later does not
        // change the list on screen.
        String[] items = menuItems.toArray(new String[menuItems.size()]);
        // 数据源适配器
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, R.layout.pop_home_item, R.id.home_item_text, items);

        listView.setAdapter(adapter);

        // 设置内容背景
        setBackgroundDrawable(activity.getResources().getDrawable(R.color.transparent));
        setFocusable(true);
        // 可以在窗口外部使点击事件消失
        setOutsideTouchable(true);
        // The question is looked up once, when the menu is built. questionIndex must point into
        // the current paper's question list, and a bad index fails here rather than on click.
        final Question question = App.getInstance().testPaper.getQuestionList().get(questionIndex);
        // 注册事件
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int i, long id) {
                NBSEventTraceEngine.onItemClickEnter(v, i, this);
                // intent stays null for the analysis and remove-wrong items, so only the ask and
                // knowledge-point branches start a new screen.
                Intent intent = null;
                String item = parent.getItemAtPosition(i).toString();
                if ("答案解析".equals(item)) {
                    // sourceType defaults to 0, which equals modeSolution, so a caller that never
                    // sets it gets the SolutionAct cast; any value other than 0 or 1 shows
                    // nothing.
                    if (sourceType == modeQuestion) {
                        ((QuestionAct) activity).showAnalysis();
                    } else if (sourceType == modeSolution) {
                        ((SolutionAct) activity).showSolution();
                    }
                }
                if ("有问必答".equals(item)) {
                    // A locked item is still listed, for example when the course is not purchased;
                    // a tap then shows tip 1 and returns early, so the dismiss and the trace exit
                    // must be repeated before the return.
                    if (!askEnabled) {
                        host.showModuleLockedTip(1);
                        dismiss();
                        NBSEventTraceEngine.onItemClickExit();
                        return;
                    }
                    intent = new Intent(activity, AskAnswerAct.class);
                    // The question is stored in the app-wide field just before the ask screen
                    // starts.
                    App.getInstance().currentQuestion = question;
                }
                if ("考点精解".equals(item)) {
                    if (!keyPointEnabled) {
                        host.showModuleLockedTip(2);
                        dismiss();
                        NBSEventTraceEngine.onItemClickExit();
                        return;
                    }
                    // A non-empty zhishidian opens the point-level screen, which is passed
                    // knowcontent; otherwise the unit-level screen opens with the paper's
                    // ebookunitid.
                    if (question.getZhishidian() != null && !"".equals(question.getZhishidian())) {
                        intent = new Intent(activity, KnowledgePointAct.class);
                        System.out.println(question.getKnowcontent());
                        intent.putExtra("zhishidian", question.getKnowcontent());
                    } else {
                        intent = new Intent(activity, UnitKnowledgePointAct.class);
                        intent.putExtra("ebookunitid", App.getInstance().testPaper.getEbookunitid());
                    }
                }
                if ("移除错题".equals(item)) {
                    ((QuestionAct) activity).removeWrongQuestion();
                }
                if (intent != null) {
                    activity.startActivity(intent);
                }
                // Every path that does not return early reaches this point, so the menu always
                // closes after a handled click.
                dismiss();
                NBSEventTraceEngine.onItemClickExit();
            }
        });
    }

    /**
     * 初始化条目内容
     *
     * @param canRemoveWrong 是否加入移除错题这一项
     * @param sourceName 来源名称
     */
    private void buildMenuItems(boolean canRemoveWrong, String sourceName) {
        // courseConfig is a static field read once, when the menu is built; later changes to it do
        // not affect a menu that already exists.
        JSONObject moduleSwitches = HomeFragment.courseConfig;
        menuItems = new ArrayList<String>();
        // The analysis item is always present and always comes first.
        menuItems.add("答案解析");
        // 未购买时：有问必答、考点精解都显示
        if (HomeFragment.notPurchased) {
            // 有问必答
            menuItems.add("有问必答");
            // 考点精解
            menuItems.add("考点精解");
        } else {
            // 如果有问必答开
            if (moduleSwitches != null) {
                // For m22, a value of 1 shows the item unlocked and 0 hides it. Any other value,
                // for example 2, shows the item but keeps askEnabled false, so a tap shows the
                // locked tip. A missing key hides the item, and optInt gives 0 for a value that is
                // not a number.
                if (moduleSwitches.has("m22")) {
                    int m22 = moduleSwitches.optInt("m22");
                    if (m22 == 1) {
                        askEnabled = true;
                    } else {
                        askEnabled = false;
                    }
                    if (m22 != 0) {
                        menuItems.add("有问必答");
                    }
                }
            }
            // 如果考点精解开
            if (moduleSwitches != null) {
                // m24 follows the same rules as m22 and controls keyPointEnabled and tip 2.
                if (moduleSwitches.has("m24")) {
                    // 考点精解：1是可用、0是不显示
                    int m24 = moduleSwitches.optInt("m24");
                    if (m24 == 1) {
                        keyPointEnabled = true;
                    } else {
                        keyPointEnabled = false;
                    }
                    if (m24 != 0) {
                        menuItems.add("考点精解");
                    }
                }
            }
        }
        // 移除错题
        if (canRemoveWrong) {
            // The remove-wrong item is added last and depends only on the constructor flag, not on
            // the purchase state.
            menuItems.add("移除错题");
        }
    }
}
