/*
 * Creates a project on the server from a name, then stores the server's copy in the local database
 * and starts a sync. The local work happens inside createFrom through the context and database
 * passed to the constructor. The returned project comes from the response, not from the name that
 * was sent.
 */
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
 * 项目添加请求
 */
public class AddProjectRequest extends AuthorizeRequest<Project> {

    private Context context;
    private SQLiteDatabase database;

    public AddProjectRequest(Context context, SQLiteDatabase database) {
        super();
        this.context = context;
        this.database = database;
    }

    public void setName(String name) {
        addParam("name", name);
    }

    /**
     * The response is parsed whatever the code, so a project can be returned even on failure. The
     * local write and sync happen only on RC_OK.
     */
    @Override
    public Project createFrom(int code, Object obj) throws Exception {
        if (obj == null || !(obj instanceof JSONObject)) {
            return null;
        }

        Project project = ParseUtils.parseProject((JSONObject) obj);

        if (project != null && code == ResultCode.RC_OK) {
            // Deleting by id before the add leaves a single local row for this project even if one
            // with that id is already stored.
            ProjectDao.delete(database, project.id);
            ProjectDao.add(database, project);
            NativeSynchronizer.sync(context, database);
        }

        return project;
    }

    @Override
    public String getPath() {
        return "/project/add";
    }
}
