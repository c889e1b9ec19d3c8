/*
 * Lists the account book templates by name. A tap opens the new-account-book page with that
 * template and closes this picker. The names are copied into a parallel list in the same order as
 * the templates, so a list position indexes the template directly.
 */
package bravevex.lonicera.activity.accountbook;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.assets.AccountBookTemplate;
import bravevex.lonicera.assets.AccountBookTemplateManager;

/**
 * 选择账本模板: the picked template opens the new account book page.
 */
public class ChooseTemplateActivity extends TitleActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.accountbook_choose_template);
        setTitle(R.string.accountbook_choose_template);
        setMoreEnabled(false);
        final List<AccountBookTemplate> templates = AccountBookTemplateManager.getAccountBookTemplates(this);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < templates.size(); i++) {
            names.add(templates.get(i).name);
        }
        ListView listView = findViewById(R.id.template_lv);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ActivityNavigator.openAccountBookAddWithTemplate(ChooseTemplateActivity.this, templates.get(position));
                // Finishing removes the picker from the back stack, so backing out of the new book
                // page does not return here.
                finish();
            }
        });
    }
}
