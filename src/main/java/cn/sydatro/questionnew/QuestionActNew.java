/*
 * Runs a paper held on the App instance as a ViewPager of QuestionFragment pages, one per entry of
 * the paper's question list, and uses the page position directly as the list index everywhere.
 * onCreate must read the paper, course and unit before super.onCreate. It then builds the title,
 * the bottom bar and the pager, and jumps to the anchor page while a loading dialog waits for
 * onAnchorReached. Marks and removals change the shared paper objects in place, and each answer
 * resends every part of every question. Text size reaches pages two ways: fragment lifecycle
 * callbacks size each new view, and the slider resizes every view already in the pager.
 */
package cn.sydatro.questionnew;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import cn.sydatro.App;
import cn.sydatro.R;
import cn.sydatro.domain.Chapter;
import cn.sydatro.domain.Course;
import cn.sydatro.domain.QuestionNew;
import cn.sydatro.domain.TestPaperNew;
import cn.sydatro.domain.Unit;
import cn.sydatro.main.BaseActivity;
import cn.sydatro.main.TitleBackFragment;
import cn.sydatro.question.AskAnswerAct;
import cn.sydatro.question.KnowledgePointAct;
import cn.sydatro.question.QuestionAct;
import cn.sydatro.question.UnitKnowledgePointAct;
import cn.sydatro.util.UnitIdHelper;
import cn.sydatro.view.ChapterPopupWindow;
import cn.sydatro.view.MarkPopupWindow;
import cn.sydatro.view.TextSizePopup;

import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import loader.TextSizeUtil;

/**
 * The practice screen of a paper (App.testPaperNew): one page (QuestionFragment) per question.
 * Extras: "learnType" (String) and "isAnalysisMode" (boolean: only look at the answers).
 * <p>
 * Each answer is marked on the paper's question and the paper's answers are handed to the
 * server (submitpaper), so that the paper can be taken up again later. The title drops down the
 * paper's sections; the bottom bar goes back and forth, marks the question and sets the text
 * size; the menu offers the analysis, 有问必答, 考点精解 and, when reviewing wrong questions,
 * removing the question.
 */
public class QuestionActNew extends BaseActivity implements View.OnClickListener {

    /**
     * onCreate only ever picks Analysis (from the extra) or keeps Practice. Practice opens on the
     * first unanswered question; any other mode opens on the first question.
     */
    public enum StudyMode {
        EnumStudyMode_Practice,
        EnumStudyMode_Exam,
        EnumStudyMode_Analysis
    }

    /** The smallest text size the slider sets, in sp. */
    private static final int MIN_TEXT_SIZE = 10;
    /** The reading texts of a question page that follow the chosen text size. */
    private static final int[] READING_TEXT_IDS = { R.id.question_type, R.id.question_title, R.id.question_stem,
            R.id.question_option_txt, R.id.analysis_explanation };

    /**
     * The same object as App.testPaperNew, so marks and removals made here are seen by whatever
     * reads that field later.
     */
    public TestPaperNew paper;
    public Course course;
    public String learnType;
    /** The unit the paper was drawn from; its id goes with each question request. */
    public Unit unit;
    /** The page the screen opens on (the first unanswered question); -1 once it has been shown. */
    public int anchorIndex;
    public StudyMode studyMode = StudyMode.EnumStudyMode_Practice;

    private boolean changed;
    private ViewPager pager;
    private QuestionPagerAdapter adapter;
    private View titleBar;
    private TextView markButton;
    /**
     * The chapter and text-size popups are made once and reused. The mark popup is made anew on
     * each click. dismissPopups closes whichever of them is still showing.
     */
    private ChapterPopupWindow chapterPopup;
    private MarkPopupWindow markPopup;
    private TextSizePopup textSizePopup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The pages read the paper in their onCreate, which a restored state runs inside
        // super.onCreate, so the paper is taken first.
        App app = App.getInstance();
        paper = app.testPaperNew;
        course = app.currentCourse;
        unit = app.currentUnit;
        learnType = getIntent().getStringExtra("learnType");
        if (getIntent().getBooleanExtra("isAnalysisMode", false)) {
            studyMode = StudyMode.EnumStudyMode_Analysis;
        }
        // At least one question and a course are needed, because findFirstUnanswered,
        // currentQuestion and submitAnswers all read them without checks.
        boolean hasPaper = paper != null && paper.getQuestionList().size() > 0 && course != null;
        // Without a paper the saved state is dropped, so no saved pages are recreated inside
        // super.onCreate before the activity finishes.
        super.onCreate(hasPaper ? savedInstanceState : null);
        App.addActivity(this);
        if (!hasPaper) {
            showToast("当前章节暂无试题");
            finish();
            return;
        }
        setContentView(R.layout.act_question_new);

        TitleBackFragment title = (TitleBackFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_title);
        title.setTitleText(TextUtils.isEmpty(paper.getUnitname()) ? "练习" : paper.getUnitname());
        titleBar = title.getView();
        titleBar.findViewById(R.id.title_back_text).setOnClickListener(this);
        TextView menuButton = title.getActionButton();
        menuButton.setText("更多");
        menuButton.setOnClickListener(this);

        findViewById(R.id.act_question_prev).setOnClickListener(this);
        findViewById(R.id.act_question_next).setOnClickListener(this);
        findViewById(R.id.act_question_text_size).setOnClickListener(this);
        markButton = (TextView) findViewById(R.id.act_question_mark);
        markButton.setOnClickListener(this);

        // Registered with recursion on, so views of child fragments inside a page are sized too.
        // It comes before the adapter is set, so no page view is made without it.
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(textSizeCallbacks, true);

        pager = (ViewPager) findViewById(R.id.act_question_pager);
        adapter = new QuestionPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(adapter);
        // Each page change relabels the mark button for the question now shown.
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                NBSEventTraceEngine.onPageSelectedEnter(position, this);
                updateMarkButton();
                NBSEventTraceEngine.onPageSelectedExit();
            }
        });
        // For example, if question 0 is fully answered and question 1 is a composite whose second
        // sub-question still has isRight "0", Practice opens on page 1. Analysis always opens on
        // page 0.
        anchorIndex = studyMode == StudyMode.EnumStudyMode_Practice ? findFirstUnanswered() : 0;
        // No scroll animation, so the pager lands straight on the anchor page.
        pager.setCurrentItem(anchorIndex, false);
        updateMarkButton();
        // Shown until the question to start with is on the screen.
        showLoadingDialog(true);
    }

    @Override
    protected void onDestroy() {
        // adapter is only set when onCreate got past the no-paper exit, which is also the only
        // case in which the callbacks were registered.
        if (adapter != null) {
            getSupportFragmentManager().unregisterFragmentLifecycleCallbacks(textSizeCallbacks);
        }
        dismissPopups();
        super.onDestroy();
    }

    private void dismissPopups() {
        if (chapterPopup != null && chapterPopup.isShowing()) {
            chapterPopup.dismiss();
        }
        if (markPopup != null && markPopup.isShowing()) {
            markPopup.dismiss();
        }
        if (textSizePopup != null && textSizePopup.isShowing()) {
            textSizePopup.dismiss();
        }
    }

    /** The first question with a part not yet answered, else the first question. */
    private int findFirstUnanswered() {
        // Returns 0 both when the first question qualifies and when none does, so the caller
        // cannot tell the two cases apart.
        List<QuestionNew> questions = paper.getQuestionList();
        for (int i = 0; i < questions.size(); i++) {
            for (QuestionNew part : parts(questions.get(i))) {
                if ("0".equals(part.isRight())) {
                    return i;
                }
            }
        }
        return 0;
    }

    /** The parts that take an answer: the sub-questions of a composite question, else itself. */
    private static List<QuestionNew> parts(QuestionNew question) {
        // A fresh list on each call, so adding to it leaves the question's own sub-question list
        // unchanged.
        List<QuestionNew> parts = new ArrayList<>();
        // Struct 2 is treated as composite: the question itself is left out and only its
        // sub-questions are returned. A composite with no sub-questions therefore yields an empty
        // list.
        if (question.getStruct() == 2) {
            parts.addAll(question.getSubquestionList());
        } else {
            parts.add(question);
        }
        return parts;
    }

    /** The page of the anchor question is showing. */
    public void onAnchorReached() {
        anchorIndex = -1;
        dismissLoadingDialog();
    }

    /** Something on the paper changed (an answer, the sub-question looked at). */
    public void setChanged(boolean changed) {
        this.changed = changed;
        // Passing false only clears the flag; a RESULT_OK already set stays set for the caller.
        if (changed) {
            setResult(RESULT_OK);
        }
    }

    /** An answer was given: the paper's answers go to the server. */
    public void onAnswerChanged() {
        submitAnswers();
    }

    private void submitAnswers() {
        // Sends every part of every question, not only the one just answered, so the server always
        // gets the whole paper's state. Composites contribute their sub-questions in order.
        List<QuestionNew> answered = new ArrayList<>();
        for (QuestionNew question : paper.getQuestionList()) {
            answered.addAll(parts(question));
        }
        // The unit id follows UnitIdHelper's rules for this learnType and unit, and the course id
        // is sent as text.
        QuestionAct.submitAnswers(this, answered, String.valueOf(course.getCourseId()),
                UnitIdHelper.getUnitId(learnType, unit), learnType, paper.getPaperid());
    }

    @Override
    public void onClick(View v) {
        // The NBSEventTraceEngine enter and exit calls bracket the whole switch, so the click is
        // traced as one event.
        NBSEventTraceEngine.onClickEventEnter(v, this);
        switch (v.getId()) {
            case R.id.title_back_right:
                showMenu(v);
                break;
            case R.id.title_back_text:
                showChapters();
                break;
            case R.id.act_question_prev:
                // The bounds checks keep setCurrentItem within 0 to getCount() - 1 and tell the
                // user when either end is reached.
                if (pager.getCurrentItem() > 0) {
                    pager.setCurrentItem(pager.getCurrentItem() - 1);
                } else {
                    showToast("已经是第一题了");
                }
                break;
            case R.id.act_question_next:
                if (pager.getCurrentItem() < adapter.getCount() - 1) {
                    pager.setCurrentItem(pager.getCurrentItem() + 1);
                } else {
                    showToast("已经是最后一题了");
                }
                break;
            case R.id.act_question_mark:
                showMarks();
                break;
            case R.id.act_question_text_size:
                showTextSize();
                break;
            default:
                break;
        }
        NBSEventTraceEngine.onClickEventExit();
    }

    private QuestionNew currentQuestion() {
        // The page position is the list index because getCount returns the list size and each page
        // is built from its position.
        return paper.getQuestionList().get(pager.getCurrentItem());
    }

    private void showMenu(View anchor) {
        // A new menu is made each time, and its flag is true only when learnType is "7". Selected
        // keys are matched below; unknown keys do nothing.
        QuestionMenuPopup menu = new QuestionMenuPopup(this, "7".equals(learnType));
        menu.setListener(new QuestionMenuPopup.OnMenuItemSelectedListener() {
            @Override
            public void onMenuItemSelected(int position, String itemKey, String itemName) {
                if ("m-1".equals(itemKey)) {
                    toggleExplanation();
                } else if ("m22".equals(itemKey)) {
                    // The question is handed to AskAnswerAct through the App instance rather than
                    // the intent.
                    App.getInstance().currentQuestion = currentQuestion();
                    startActivity(new Intent(QuestionActNew.this, AskAnswerAct.class));
                } else if ("m24".equals(itemKey)) {
                    openKnowledgePoint();
                } else if ("m-2".equals(itemKey)) {
                    removeWrongQuestion();
                }
            }
        });
        menu.showAsDropDown(anchor);
    }

    private void toggleExplanation() {
        // getFragment returns null for a position the adapter is not holding. The
        // NullPointerException that the call then raises is turned into a toast.
        QuestionFragment fragment = adapter.getFragment(pager.getCurrentItem());
        try {
            fragment.toggleExplanation();
        } catch (NullPointerException e) {
            // The question has not been shown yet.
            showToast("试题加载中，请稍候");
        }
    }

    private void openKnowledgePoint() {
        QuestionNew question = currentQuestion();
        Intent intent;
        // A question with zhishidian set sends its knowcontent to KnowledgePointAct. Otherwise the
        // paper's unitid goes to UnitKnowledgePointAct as ebookunitid.
        if (!TextUtils.isEmpty(question.getZhishidian())) {
            intent = new Intent(this, KnowledgePointAct.class);
            intent.putExtra("zhishidian", question.getKnowcontent());
        } else {
            intent = new Intent(this, UnitKnowledgePointAct.class);
            intent.putExtra("ebookunitid", paper.getUnitid());
        }
        startActivity(intent);
    }

    /** Takes the question out of the paper under review. */
    private void removeWrongQuestion() {
        int index = pager.getCurrentItem();
        // Removing from the shared list changes the paper itself. RESULT_OK is set at once, so the
        // caller sees the change even when the screen closes next.
        paper.getQuestionList().remove(index);
        setChanged(true);
        if (paper.getQuestionList().isEmpty()) {
            showToast("错题已全部移除");
            finish();
            return;
        }
        // ViewPager needs notifyDataSetChanged after the list shrinks. getItemPosition's
        // POSITION_NONE makes every page rebuild from its new index.
        adapter.notifyDataSetChanged();
        // Stays on the same index, which now holds the next question, or steps back at the end.
        // With five questions and page 4 removed, four remain and the pager goes to min(4, 3) = 3.
        pager.setCurrentItem(Math.min(index, adapter.getCount() - 1), false);
        updateMarkButton();
        showToast("已移除该错题");
    }

    /** The paper's sections: runs of questions of one type. */
    private List<Chapter> buildChapters() {
        List<Chapter> chapters = new ArrayList<>();
        Chapter chapter = null;
        List<QuestionNew> questions = paper.getQuestionList();
        for (int i = 0; i < questions.size(); i++) {
            String type = questions.get(i).getQuetypename();
            // A new section starts whenever the type differs from the previous question's type. So
            // types A, A, B, A give sections starting at 0, 2 and 3, and a type that comes back
            // later gets a second section. TextUtils.equals lets null type names compare equal.
            if (chapter == null || !TextUtils.equals(chapter.getTitle(), type)) {
                chapter = new Chapter(type, i);
                chapters.add(chapter);
            }
            chapter.setCount(chapter.getCount() + 1);
        }
        return chapters;
    }

    private void showChapters() {
        // Sections are rebuilt on each open because removals change the list. The popup itself is
        // reused and gets this list and a new listener each time.
        final List<Chapter> chapters = buildChapters();
        if (chapterPopup == null) {
            chapterPopup = new ChapterPopupWindow(this);
        }
        chapterPopup.setChapters(chapters);
        chapterPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                NBSEventTraceEngine.onItemClickEnter(view, position, this);
                pager.setCurrentItem(chapters.get(position).getStartIndex(), false);
                chapterPopup.dismiss();
                NBSEventTraceEngine.onItemClickExit();
            }
        });
        chapterPopup.showAsDropDown(titleBar);
    }

    private void showMarks() {
        // Each of the three ids sets its mark text. Any other clicked view leaves mark null, which
        // clears the question's mark.
        markPopup = new MarkPopupWindow(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTraceEngine.onClickEventEnter(v, this);
                String mark = null;
                switch (v.getId()) {
                    case R.id.title_important:
                        mark = "重点";
                        break;
                    case R.id.title_difficulty:
                        mark = "难点";
                        break;
                    case R.id.title_no:
                        mark = "不会";
                        break;
                    default:
                        break;
                }
                // The mark lives on the question object, so it follows the question through page
                // changes and is read back by updateMarkButton.
                currentQuestion().setMark(mark);
                updateMarkButton();
                showToast(mark == null ? "已取消标记" : "已标记为" + mark);
                markPopup.dismiss();
                NBSEventTraceEngine.onClickEventExit();
            }
        });
        markPopup.showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
    }

    private void updateMarkButton() {
        String mark = currentQuestion().getMark();
        markButton.setText(mark == null ? "标记" : mark);
    }

    private void showTextSize() {
        if (textSizePopup == null) {
            textSizePopup = new TextSizePopup(this, new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        // Progress below MIN_TEXT_SIZE is raised to it, so 4 gives 10 sp and 16
                        // stays 16. The size is stored first so that pages made later get it
                        // through textSizeCallbacks. It is then applied to every view now in the
                        // pager, including kept offscreen pages.
                        int size = Math.max(progress, MIN_TEXT_SIZE);
                        TextSizeUtil.setTextSizeProgress(QuestionActNew.this, size);
                        applyTextSize(pager, size);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
        }
        textSizePopup.showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
    }

    /** Sets the reading texts under the view to the size (sp). */
    private static void applyTextSize(View view, int size) {
        // Checks the view against each reading id and only sizes TextViews, then recurses into
        // every child of a group. The whole tree under the view is walked once per call.
        for (int id : READING_TEXT_IDS) {
            if (view.getId() == id && view instanceof TextView) {
                ((TextView) view).setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                applyTextSize(group.getChildAt(i), size);
            }
        }
    }

    /** Pages and their parts take the chosen text size as their views are made. */
    private final FragmentManager.FragmentLifecycleCallbacks textSizeCallbacks = new FragmentManager.FragmentLifecycleCallbacks() {
        @Override
        public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle savedInstanceState) {
            // Without a stored size, the layout's own sizes stay. Otherwise every fragment view,
            // including nested ones, is walked as soon as it is created.
            if (TextSizeUtil.hasTextSize(QuestionActNew.this)) {
                applyTextSize(v, TextSizeUtil.getTextSizeProgress(QuestionActNew.this));
            }
        }
    };

    private class QuestionPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Maps each position to its live page and is kept in step by instantiateItem and
         * destroyItem. It lets the activity reach the page on screen.
         */
        private final SparseArray<QuestionFragment> pages = new SparseArray<>();

        QuestionPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // The page gets only its index into the paper's question list.
            return QuestionFragment.newInstance(position);
        }

        @Override
        public int getCount() {
            return paper.getQuestionList().size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            QuestionFragment fragment = (QuestionFragment) super.instantiateItem(container, position);
            // super may hand back a page restored by the FragmentManager rather than a new one;
            // either way it is recorded.
            pages.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Dropped here so getFragment returns null for pages the pager has let go.
            pages.remove(position);
            super.destroyItem(container, position, object);
        }

        @Override
        public int getItemPosition(Object object) {
            // After a removal every page is made again, as the indexes have moved.
            return POSITION_NONE;
        }

        QuestionFragment getFragment(int position) {
            return pages.get(position);
        }
    }
}
