package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.sydatro.R;
import cn.sydatro.domain.Chapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the chapter drop-down: the chapter name and how many questions it holds.
 */
public class ChapterAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private List<Chapter> chapters;

    public ChapterAdapter(Context context, List<Chapter> chapters) {
        this.inflater = LayoutInflater.from(context);
        this.chapters = chapters == null ? new ArrayList<Chapter>() : chapters;
    }

    public void setData(List<Chapter> chapters) {
        this.chapters = chapters == null ? new ArrayList<Chapter>() : chapters;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return chapters.size();
    }

    @Override
    public Chapter getItem(int position) {
        return chapters.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_chapter, parent, false);
        }
        Chapter chapter = getItem(position);
        ((TextView) convertView.findViewById(R.id.chapter_title)).setText(chapter.getTitle());
        ((TextView) convertView.findViewById(R.id.chapter_count)).setText("共" + chapter.getCount() + "题");
        return convertView;
    }
}
