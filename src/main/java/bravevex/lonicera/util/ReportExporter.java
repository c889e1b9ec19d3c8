/*
 * Writes one CSV export of account ratio stats into the export directory and reports the file
 * location in a toast. start returns the written file. It returns null when there are no stats, or
 * when writing fails, after showing a failure toast.
 */
package bravevex.lonicera.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import bravevex.lonicera.R;
import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.datefilter.range.DateFilter;
import bravevex.lonicera.model.AccountGroup;
import bravevex.lonicera.model.AccountRatioItem;
import bravevex.lonicera.model.AccountStats;

/**
 * 把账户占比导出为 CSV 文件（导出目录下），完成后告诉用户文件位置
 */
public class ReportExporter {
    private final BaseActivity activity;
    private final AccountGroup group;
    private final DateFilter dateFilter;
    private final AccountStats stats;

    public ReportExporter(BaseActivity activity, AccountGroup group, DateFilter dateFilter, AccountStats stats) {
        this.activity = activity;
        this.group = group;
        this.dateFilter = dateFilter;
        this.stats = stats;
    }

    public File start() {
        if (stats == null) {
            return null;
        }
        String name = group.getDisplayName(activity) + "_" + MoneyFormatter.formatFileTime(activity, System.currentTimeMillis()) + ".csv";
        // A slash in the group name would act as a path separator, so it is replaced.
        File file = new File(StorageDirs.getExportDir(activity), name.replace('/', '_'));
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            // The first row holds the group name and the date filter label; each following row has
            // the name, the balance with two decimals, the share and the signed balance rate as
            // percentages.
            writer.write(csv(group.getDisplayName(activity)) + "," + csv(dateFilter.getLabel(activity)) + "\n");
            for (AccountRatioItem item : stats.getItems()) {
                writer.write(csv(item.getName()) + "," + MoneyFormatter.formatNumber(item.getBalance(), 2) + ","
                        + MoneyFormatter.formatPercent(item.getRatio(), 1, false) + ","
                        + MoneyFormatter.formatPercent(item.getBalanceRate(false), 1, true) + "\n");
            }
        } catch (IOException e) {
            activity.showToastRes(R.string.export_failed);
            return null;
        }
        activity.showToast(activity.getString(R.string.export_file_path, StringUtils.stripStoragePrefix(file.getAbsolutePath())));
        return file;
    }

    private static String csv(String text) {
        // Quotes every field and doubles inner quotes, so a"b becomes "a""b"; null gives an empty
        // quoted field.
        return "\"" + (text == null ? "" : text.replace("\"", "\"\"")) + "\"";
    }
}
