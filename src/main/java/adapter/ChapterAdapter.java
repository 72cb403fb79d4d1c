/*
 * Supplies chapter rows to a drop-down through RowAdapter, which inflates item_chapter and calls
 * bind for each visible position. setData swaps the list and refreshes the rows on screen.
 */
package adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import cn.sydatro.R;
import cn.sydatro.domain.Chapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the chapter drop-down: the chapter name and how many questions it holds.
 */
public class ChapterAdapter extends RowAdapter<Chapter> {

    private List<Chapter> chapters;

    public ChapterAdapter(Context context, List<Chapter> chapters) {
        super(context, R.layout.item_chapter);
        // A null list becomes an empty one, so getCount returns 0 instead of failing.
        this.chapters = chapters == null ? new ArrayList<Chapter>() : chapters;
    }

    public void setData(List<Chapter> chapters) {
        this.chapters = chapters == null ? new ArrayList<Chapter>() : chapters;
        notifyDataSetChanged();
    }

    @Override
    protected List<Chapter> items() {
        return chapters;
    }

    /**
     * The count line wraps the number as 共N题, so a count of 12 shows 共12题.
     */
    @Override
    protected void bind(View row, Chapter chapter) {
        ((TextView) row.findViewById(R.id.chapter_title)).setText(chapter.getTitle());
        ((TextView) row.findViewById(R.id.chapter_count)).setText("共" + chapter.getCount() + "题");
    }
}
