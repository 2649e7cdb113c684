/*
 * Feeds an expandable list of FAQ entries that are loaded once, in the constructor, from a remote
 * config value named faq.json. Questions and answers sit in two parallel lists filled in the same
 * loop, so index i of each list belongs to the same entry. Each group is a question with at most
 * one child, its answer. Group and child rows are reused through small holder classes stored in
 * each view's tag.
 */
package co.mellevel.lib.fb.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import co.mellevel.lib.fb.R;
import co.mellevel.lib.stat.config.FirebaseConfigManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ACFaqAdapter extends BaseExpandableListAdapter {


    private LayoutInflater mInflater;

    /**
     * Parallel to mFaqAnswers: the loop adds one element to each list per array entry, so a group
     * position indexes either list.
     */
    private ArrayList<String> mFaqQuestions = new ArrayList<>();
    private ArrayList<String> mFaqAnswers = new ArrayList<>();

    public ACFaqAdapter(Context context, String packageName) {
        mInflater = LayoutInflater.from(context);

        try {
            // The remote config value is parsed as a JSON object keyed by package name. If that
            // key is missing or not an array, the adapter stays empty, and a JSONException or an
            // absent config also leaves both lists empty.
            String config = FirebaseConfigManager.getOnlineConfig("faq.json");
            JSONObject object = new JSONObject(config == null ? "{}" : config);
            JSONArray faqJSONArray = object.optJSONArray(packageName);
            if (faqJSONArray != null) {
                for (int i = 0; i < faqJSONArray.length(); i++) {
                    JSONObject faq = faqJSONArray.optJSONObject(i);
                    // optString gives an empty string instead of failing when an entry has no Q or
                    // A key, so each entry still adds one element to both lists and the lists stay
                    // the same length.
                    mFaqQuestions.add(faq.optString("Q"));
                    mFaqAnswers.add(faq.optString("A"));
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getGroupCount() {
        return mFaqQuestions.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Each question has exactly one answer row. The count is zero only when nothing was
        // loaded, and then there are no groups either.
        return mFaqAnswers.size() == 0 ? 0 : 1;
    }

    @Override
    public String getGroup(int groupPosition) {
        return mFaqQuestions.size() == 0 ? null : mFaqQuestions.get(groupPosition);
    }

    @Override
    public String getChild(int groupPosition, int childPosition) {
        return mFaqAnswers.size() == 0 ? null : mFaqAnswers.get(groupPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The single child shares its group's id, since there is one answer per question.
        return groupPosition;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are plain positions, so the list is told not to rely on them staying the same when
        // the data changes.
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        String faqQuestion = mFaqQuestions.get(groupPosition);

        GroupViewHolder groupViewHolder;
        // Only a fresh row is inflated and has its TextView looked up; a recycled row reuses the
        // holder kept in its tag, which avoids repeated findViewById calls.
        if (convertView == null) {
            groupViewHolder = new GroupViewHolder();
            convertView = mInflater.inflate(R.layout.item_ac_faq_question, null);
            groupViewHolder.groupTitle = convertView.findViewById(R.id.tv_faq_question);
            convertView.setTag(groupViewHolder);
        } else {
            groupViewHolder = (GroupViewHolder) convertView.getTag();
        }

        groupViewHolder.groupTitle.setText(faqQuestion);
        // The icon sits at the start of the question text and follows the current state: an
        // expanded group gets ic_ac_fb_expand and a collapsed one ic_ac_fb_collapse.
        int iconRes = R.drawable.ic_ac_fb_collapse;
        if (isExpanded) {
            iconRes = R.drawable.ic_ac_fb_expand;
        }
        groupViewHolder.groupTitle.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0);

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // childPosition is ignored because each group has a single answer, stored at the group's
        // own index.
        String faqAnswer = mFaqAnswers.get(groupPosition);

        ChildViewHolder childViewHolder;

        if (convertView == null) {
            childViewHolder = new ChildViewHolder();
            convertView = mInflater.inflate(R.layout.item_ac_faq_answer, null);
            childViewHolder.childContent = convertView.findViewById(R.id.tv_faq_answer);
            convertView.setTag(childViewHolder);
        } else {
            childViewHolder = (ChildViewHolder) convertView.getTag();
        }

        childViewHolder.childContent.setText(faqAnswer);
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Answers are display-only rows and can't be selected.
        return false;
    }

    private static class GroupViewHolder {
        private TextView groupTitle;
    }

    private static class ChildViewHolder {
        private TextView childContent;
    }
}
