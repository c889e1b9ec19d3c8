/*
 * Asks the server to delete one project and, on success, hides the local row instead of removing
 * it, then syncs. setId must be called first, because it both sends the id and keeps it for
 * createFrom.
 */
package bravevex.lonicera.data.request.project;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import bravevex.android.sdk.http.ResultCode;
import bravevex.lonicera.data.bean.Project;
import bravevex.lonicera.data.bean.Visibility;
import bravevex.lonicera.data.db.ProjectDao;
import bravevex.lonicera.data.request.AuthorizeRequest;
import bravevex.lonicera.data.request.ParseUtils;
import bravevex.lonicera.data.sync.NativeSynchronizer;

import org.json.JSONObject;

/**
 * 项目删除请求
 */
public class DeleteProjectRequest extends AuthorizeRequest<Project> {
    /**
     * Set only by setId. It stays 0 if setId is never called, and createFrom would then mark the
     * row with id 0.
     */
    private long projectId;
    private Context context;
    private SQLiteDatabase database;

    public DeleteProjectRequest(Context context, SQLiteDatabase database) {
        super();
        this.context = context;
        this.database = database;
    }

    public void setId(long id) {
        this.projectId = id;
        addParam("id", String.valueOf(id));
    }

    @Override
    public Project createFrom(int code, Object obj) throws Exception {
        if (obj == null || !(obj instanceof JSONObject)) {
            return null;
        }
        Project project = ParseUtils.parseProject((JSONObject) obj);
        // The local row is kept but marked invisible, then synced. Nothing changes locally unless
        // the code is RC_OK. The parsed project is still returned otherwise.
        if (project != null && code == ResultCode.RC_OK) {
            // The row is chosen by the id that was sent, not by the parsed project's id.
            ProjectDao.setVisibility(database, projectId, Visibility.INVISIBLE);
            NativeSynchronizer.sync(context, database);
        }

        return project;
    }

    @Override
    public String getPath() {
        return "/project/delete";
    }
}
