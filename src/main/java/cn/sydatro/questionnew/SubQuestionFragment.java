/*
 * Shows a grouped question: the first sub-question's stem, or a fallback text, sits above tabs
 * titled "问题1", "问题2"… over a ViewPager with one page per sub-question. Each page's fragment is
 * chosen by the sub-question's enginemode and created with source 0, so the pages expect a
 * QuestionActNew host. Selecting a page marks the activity changed and stores the index in the
 * group question; setupViews reopens that stored index. refreshContent passes the refresh on to
 * the page at the current index.
 */
package cn.sydatro.questionnew;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.sydatro.R;
import cn.sydatro.domain.QuestionNew;
import cn.sydatro.pic.PicTextRenderer;

import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import loader.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * 组合型的题目
 */
public class SubQuestionFragment extends BaseQuestionFragment {

    private LinearLayout stemLayout;
    private TabLayout tabLayout;
    private ViewPager viewPager;

    private QuestionNew question;

    //activity
    private QuestionActNew questionActivity;
    private QuestionFragment parentFragment;

    public SubQuestionFragment() {

    }

    public static SubQuestionFragment newInstance(QuestionNew question) {
        SubQuestionFragment fragment = new SubQuestionFragment();
        Bundle args = new Bundle();
        args.putSerializable("question", question);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        question = (QuestionNew) getArguments().getSerializable("question");
        // The host must be a QuestionActNew; onPageSelected calls it on every page change.
        questionActivity = (QuestionActNew) getActivity();
        parentFragment = (QuestionFragment) getParentFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_groupobj_question, null);
        setupViews(view);
        return view;
    }

    private void setupViews(View view) {
        // Fallback text used when the first sub-question has an empty stem.
        String stem = "该题没有资料！";
        // The sub-question list must be non-empty, or get(0) throws.
        if (!TextUtils.isEmpty(question.getSubquestionList().get(0).getStem())) {
            stem = question.getSubquestionList().get(0).getStem();
        }
        stemLayout = (LinearLayout) view.findViewById(R.id.lyt_stem);

        TextView tvstem = (TextView) view.findViewById(R.id.question_stem);


        try {
            new PicTextRenderer(getActivity(), tvstem, stem, false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        tabLayout = (TabLayout) view.findViewById(R.id.tab_subquestion_title);
        viewPager = (ViewPager) view.findViewById(R.id.vp_subquestion_pager);

        List<Fragment> fragments = new ArrayList<>();
        List<String> pageTitles = new ArrayList<>();

        for (int index = 0; index < question.getSubquestionList().size(); index++) {
            pageTitles.add("问题" + (index + 1));
            QuestionNew subQuestion = question.getSubquestionList().get(index);
            // Modes 1–4 map to the single-choice, multiple-choice, judgement and fill-blank
            // fragments; any other value gets an EmptyFragment so page indexes still line up with
            // the list.
            switch (subQuestion.getEnginemode()) {
                case 1:
                    fragments.add(SingleChoiceFragment.newInstance(subQuestion, 0));
                    break;
                case 2:
                    fragments.add(MultipleChoiceFragment.newInstance(subQuestion, 0));
                    break;
                case 3:
                    fragments.add(JudgementFragment.newInstance(subQuestion, 0));
                    break;
                case 4:
                    fragments.add(FillBlankFragment.newInstance(subQuestion, 0));
                    break;
                default:
                    fragments.add(EmptyFragment.newInstance());
                    break;
            }
        }
        // getFragmentManager() puts the pages in the same manager as this fragment. Their
        // getParentFragment() then matches this fragment's parent, which is what their
        // QuestionFragment cast expects.
        SubQuestionPagerAdapter adapter = new SubQuestionPagerAdapter(getFragmentManager(), fragments, pageTitles);
        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);

        ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                NBSEventTraceEngine.onPageSelectedEnter(position, this);
                // Every page switch counts as a change for the activity.
                questionActivity.setChanged(true);

                // Stored on the group question, so a rebuilt view reopens the same page.
                question.setCurSubQuestionIndex(position);
                NBSEventTraceEngine.onPageSelectedExit();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        };
        viewPager.setOnPageChangeListener(pageChangeListener);
        // Restores the page stored by onPageSelected; the stored index must be below the
        // sub-question count.
        viewPager.setCurrentItem(question.getCurSubQuestionIndex());
        Logger.debug("mqz","setCurrentItem  question.getCurSubQuestionIndex()"+question.getCurSubQuestionIndex());
    }

    /**
     * Needs the view to exist, because viewPager is set in setupViews.
     */
    public void selectSubQuestion(int index) {
        viewPager.setCurrentItem(index);
    }


    /**
     * ViewPager 适配器
     */
    public class SubQuestionPagerAdapter extends FragmentPagerAdapter {

        private List<Fragment> fragments;
        private List<String> titles;

        public SubQuestionPagerAdapter(FragmentManager fm, List<Fragment> fragments, List<String> titles) {
            super(fm);
            this.fragments = fragments;
            this.titles = titles;
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The pages go to the parent's manager, tagged by this id: the group's qid keeps them
            // apart from the pages of another group shown there before.
            return ((long) question.getQid().hashCode() << 16) + position;
        }

        @Override
        public int getCount() {
            // Titles and fragments are built in the same loop, so both lists have the same size.
            return titles.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The modulo keeps the index in range; for normal positions it returns
            // titles.get(position).
            return titles.get(position % titles.size());
        }
    }

    //刷新界面
    @Override
    public void refreshContent() {
        SubQuestionPagerAdapter pagerAdapter = (SubQuestionPagerAdapter) viewPager.getAdapter();
        // Each page must extend BaseQuestionFragment for this cast to succeed.
        BaseQuestionFragment currentFragment = (BaseQuestionFragment) pagerAdapter.getItem(viewPager.getCurrentItem());
        currentFragment.refreshContent();
    }
}
