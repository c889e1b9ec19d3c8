package bravevex.lonicera.data.request.project;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import bravevex.android.sdk.http.ResultCode;
import bravevex.lonicera.data.bean.Project;
import bravevex.lonicera.data.db.ProjectDao;
import bravevex.lonicera.data.request.AuthorizeRequest;
import bravevex.lonicera.data.request.ParseUtils;
import bravevex.lonicera.data.sync.NativeSynchronizer;

import org.json.JSONObject;

/**
 * 更新项目请求
 */
public class UpdateProjectRequest extends AuthorizeRequest<Project> {

    private Context context;
    private SQLiteDatabase database;

    public UpdateProjectRequest(Context context, SQLiteDatabase database) {
        super();
        this.context = context;
        this.database = database;
    }

    public void setId(long id) {
        addParam("id", String.valueOf(id));
    }

    public void setName(String name) {
        addParam("name", name);
    }

    /**
     * Parsing ignores the code, but the local update and sync run only on RC_OK with a parsed
     * project. The server's project is written locally, not the name that was sent.
     */
    @Override
    public Project createFrom(int code, Object obj) throws Exception {
        if (obj == null || !(obj instanceof JSONObject)) {
            return null;
        }
        Project project = ParseUtils.parseProject((JSONObject) obj);
        if (project != null && code == ResultCode.RC_OK) {
            ProjectDao.update(database, project);
            NativeSynchronizer.sync(context, database);
        }

        return project;
    }

    @Override
    public String getPath() {
        return "/project/update";
    }
}
