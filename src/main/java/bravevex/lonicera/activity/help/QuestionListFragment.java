/*
 * Shows a list of question titles, and tapping one opens its detail page through PageRouter. The
 * questions travel in the fragment arguments under "questions": newInstance stores them there,
 * onCreate copies them into data, and the adapter reads data. updateArguments replaces both data
 * and the stored arguments, and loadData redraws the list from data.
 */
package bravevex.lonicera.activity.help;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.PageRouter;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.BaseFragment;
import bravevex.lonicera.bean.Question;

public class QuestionListFragment extends BaseFragment {
    private ListView lv;
    private BaseAdapter adapter;

    /**
     * This list is read by the adapter and filled only by onCreate and updateArguments.
     */
    private List<Question> data = new ArrayList<>();


    public static QuestionListFragment newInstance(ArrayList<Question> questions) {
        // A null list is stored as an empty one so the key always holds a list.
        if (questions == null) {
            questions = new ArrayList<>();
        }

        QuestionListFragment fragment = new QuestionListFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("questions", questions);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Writes the new list into the arguments too, so a fragment recreated from them shows it. The
     * list view only updates after loadData.
     */
    public void updateArguments(ArrayList<Question> questions) {
        if (questions == null) {
            questions = new ArrayList<>();
        }

        data.clear();
        data.addAll(questions);

        Bundle bundle = getArguments();
        if (bundle != null) {
            bundle.putSerializable("questions", questions);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // The cast matches what newInstance and updateArguments store under this key.
            ArrayList<Question> questions = (ArrayList<Question>) bundle.getSerializable("questions");
            // A missing or empty list leaves data unchanged.
            if (questions != null && !questions.isEmpty()) {
                data.clear();
                data.addAll(questions);
            }
        }
    }

    @Override
    public void initListeners() {

    }

    @Override
    protected void loadData() {
        // Requires initViews to have run; adapter is null until then.
        adapter.notifyDataSetChanged();
    }

    @Override
    public int getLayoutId() {
        return R.layout.help_question_list_fragment;
    }

    @Override
    public void initViews() {
        lv = (ListView) findView(R.id.question_lv);
        // The empty view is shown whenever the adapter reports zero questions.
        lv.setEmptyView(findView(R.id.empty_tv));
        adapter = new QuestionAdapter();
        lv.setAdapter(adapter);
    }


    private class QuestionAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                // A reused row is rebound below with the title and click target of the question
                // now at its position.
                view = LayoutInflater.from(getContext()).inflate(R.layout.question_list_item, null);
            }
            final Question question = data.get(position);
            TextView nameTV = (TextView) view.findViewById(R.id.name_tv);
            nameTV.setText(question.title);

            // The listener is set on every bind so a reused row opens its current question, not an
            // earlier one.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PageRouter.jumpToQuestionDetail(getActivity(), question);
                }
            });

            return view;
        }
    }

}
