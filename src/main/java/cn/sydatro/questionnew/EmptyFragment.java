/*
 * Supplies a placeholder page for a question. newInstance builds it without arguments, and
 * onCreateView only inflates a fixed layout, so nothing about the question is read.
 */
package cn.sydatro.questionnew;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.sydatro.R;

/**
 * The page of a question whose kind the app cannot show.
 */
public class EmptyFragment extends BaseQuestionFragment
{
    public static EmptyFragment newInstance()
    {
        return new EmptyFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_empty_question, container, false);
    }
}
