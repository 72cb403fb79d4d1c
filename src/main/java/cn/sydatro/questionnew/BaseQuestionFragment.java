/*
 * Base fragment with a no-op refreshContent hook; SubQuestionFragment calls it on its current
 * page.
 */
package cn.sydatro.questionnew;

import android.support.v4.app.Fragment;

import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

@NBSInstrumented
public class BaseQuestionFragment extends Fragment {

    public BaseQuestionFragment() {
    }

    //刷新界面
    public void refreshContent() {

    }

}
