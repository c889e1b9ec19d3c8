/*
 * Uploads several projects in one POST and, on RC_OK, writes the projects the server returns into
 * the local database. seProjects fills the projects parameter before sending, and createFrom
 * writes through the database given to the constructor. No sync is started here, unlike the
 * single-project requests.
 */
package bravevex.lonicera.data.request.project;

import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import bravevex.android.sdk.http.Method;
import bravevex.android.sdk.http.ResultCode;
import bravevex.lonicera.data.bean.Project;
import bravevex.lonicera.data.db.ProjectDao;
import bravevex.lonicera.data.request.AuthorizeRequest;
import bravevex.lonicera.data.request.ParseUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 批量项目添加请求
 */
public class AddProjectBatchRequest extends AuthorizeRequest<List<Project>> {
    private SQLiteDatabase database;

    public AddProjectBatchRequest(SQLiteDatabase database) {
        this.database = database;
    }

    public void seProjects(List<Project> projects) {
        // Null or empty input adds no projects parameter at all.
        if (projects == null || projects.isEmpty()) {
            return;
        }
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < projects.size(); i++) {
            try {
                jsonArray.put(projects.get(i).toJSONObject());
            } catch (JSONException e) {
                // A project whose JSON conversion throws is logged and skipped, so the sent array
                // can be shorter than the list.
                e.printStackTrace();
            }
        }
        addParam("projects", jsonArray.toString());
    }

    @Override
    public List<Project> createFrom(int code, Object obj) throws Exception {
        if (code != ResultCode.RC_OK || obj == null || !(obj instanceof JSONObject)) {
            return null;
        }

        List<Project> projects = ParseUtils.parseProjects((JSONObject) obj);
        if (projects != null && !projects.isEmpty()) {
            for (int i = 0; i < projects.size(); i++) {
                // Each returned id is deleted first, so addAll stores the server's copy rather
                // than a second row with the same id.
                ProjectDao.delete(database, projects.get(i).id);
            }
            ProjectDao.addAll(database, projects);
        }

        return projects;
    }

    @Override
    public String getPath() {
        return "/project/addBatch";
    }

    @Override
    public int getMethod() {
        return Method.POST;
    }
}
