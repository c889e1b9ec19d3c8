/*
 * Loads account book templates from a bundled JSON asset and copies their cover and logo images
 * from assets into app-private storage. Each template's cover and logo URIs point at the copied
 * files, so prepareTemplate must run before those URIs resolve to existing files. Every lookup
 * rereads and reparses the JSON, and any I/O or parse failure is rethrown unchecked.
 */
package bravevex.lonicera.assets;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.config.AccountBookType;
import bravevex.lonicera.util.FileIoUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccountBookTemplateManager {

	public static List<AccountBookTemplate> getAccountBookTemplates(Context context) {
		try {
			InputStream is = context.getAssets().open("account_book_template/template.json");
			String json = FileIoUtils.readText(is, "utf-8");
			// Drops a leading byte order mark, which the JSON parser would otherwise reject.
			if (json != null && json.startsWith("\uFEFF")) {
				json = json.substring(1);
			}
			JSONArray jsonArray = new JSONArray(json);
			List<AccountBookTemplate> templates = new ArrayList<>();
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject child = jsonArray.getJSONObject(i);
				
				AccountBookTemplate template = new AccountBookTemplate();
				template.name = child.getString("name");
				template.type = AccountBookType.fromValue(child.getInt("type"));
				// The JSON path is appended to the template directory name, so a cover of
				// /cover/a.png resolves to filesDir/account_book_template/cover/a.png, which is
				// where prepareTemplate copies it.
				template.coverUri = Uri.fromFile(new File(context.getFilesDir(), "/account_book_template" + child.getString("cover"))).toString();
				template.logoUri = Uri.fromFile(new File(context.getFilesDir(), "/account_book_template" + child.getString("logo"))).toString();
				template.description = child.getString("description");
				
				templates.add(template);
			}
			
			return templates;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	public static AccountBookTemplate getDefaultAccountBookTemplates(Context context) {
		// The first JSON entry is the default; an empty array makes get(0) throw.
		return getAccountBookTemplates(context).get(0);
	}
	
	public static AccountBookTemplate findByType(Context context, AccountBookType type) {
		// Returns the first template whose type matches, or null if none does.
		for (AccountBookTemplate template : getAccountBookTemplates(context)) {
			if (template.type == type) {
				return template;
			}
		}
		return null;
	}

	public static void prepareTemplate(Context context) {
		File accountBookTemplateDir = new File(context.getFilesDir(), "account_book_template");
		accountBookTemplateDir.mkdirs();
		File cover = new File(accountBookTemplateDir, "cover");
		cover.mkdirs();
		File logo = new File(accountBookTemplateDir, "logo");
		logo.mkdirs();
		try {
			String[] covers = context.getAssets().list("account_book_template/cover");
			for (int i = 0; i < covers.length; i++) {
				File file = new File(cover, covers[i]);
				// Existing files are skipped, so repeat calls copy only new assets and never
				// overwrite earlier copies.
				if (!file.exists()) {
					FileIoUtils.writeStream(file, context.getAssets().open("account_book_template/cover/" + covers[i]), false);				
				}
			}
			
			String[] logos = context.getAssets().list("account_book_template/logo");
			for (int i = 0; i < logos.length; i++) {
				File file = new File(logo, logos[i]);
				if (!file.exists()) {
					FileIoUtils.writeStream(file, context.getAssets().open("account_book_template/logo/" + logos[i]), false);			
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
