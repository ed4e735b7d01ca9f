/*
 * Shows a non-cancelable dialog with two optional text lines and a start button for one lesson,
 * chosen by theme and module id. Start looks the lesson up in the global content holder. If its
 * files are not fully on disk, it downloads them behind a progress dialog through
 * LessonDownloadHelper, handing a DownloadCompleteListener this object. Otherwise it reads the
 * lesson's JSON and opens the levels screen. show must run first, since it creates the dialog that
 * openLevelsScreen dismisses on failure.
 */
package us.brinonex.elsa.screens.dialogs;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import us.brinonex.elsa.R;
import us.brinonex.elsa.api.content.server.client.ContentServerClientConfig;
import us.brinonex.elsa.api.content.server.model.LessonData;
import us.brinonex.elsa.api.content.server.model.LessonInfo;
import us.brinonex.elsa.api.content.server.model.Module;
import us.brinonex.elsa.api.content.server.model.Theme;
import us.brinonex.elsa.config.AppDirectoryPath;
import us.brinonex.elsa.content.holder.ContentHolder;
import us.brinonex.elsa.content.holder.LocalLesson;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.gson.GsonFactory;
import us.brinonex.elsa.screens.base.ScreenBase;
import us.brinonex.elsa.screens.helper.LessonDownloadHelper;
import us.brinonex.elsa.screens.level.LevelUtils;
import us.brinonex.elsa.screens.level.LevelsScreenActivity;
import us.brinonex.elsa.utils.AlertUtils;
import us.brinonex.elsa.utils.CustomProgressDialog;
import us.brinonex.elsa.utils.FileUtils;
import us.brinonex.elsa.utils.StringRWUtils;
import us.brinonex.elsa.utils.StringUtils;

public class TodayLessonDialog {
    private final String line1Text;
    private final String line2Text;
    final ScreenBase screen;
    private final String themeId;
    private final String moduleId;
    private final ContentHolder contentHolder;

    /**
     * Set only by show, and replaced on each call; openLevelsScreen dismisses it without a null
     * check, while dismiss checks for null.
     */
    private Dialog dialog;
    private TextView line1View;
    private TextView line2View;


    public TodayLessonDialog(ScreenBase screen, String themeId, String moduleId, String line1Text, String line2Text) {
        this.screen = screen;
        this.themeId = themeId;
        this.moduleId = moduleId;
        // Read once here, so every later lookup uses the holder bound at construction time.
        this.contentHolder = GlobalContext.get(GlobalContext.CONTENT_HOLDER);
        this.line1Text = line1Text;
        this.line2Text = line2Text;
    }

    /**
     * Reads lesson.json from the lesson's resource folder. If the file exists, is non-empty and
     * parses into LessonData, it starts LevelsScreenActivity; otherwise it silently dismisses this
     * dialog. On success this dialog is left open.
     */
    final void openLevelsScreen(LocalLesson lesson, String themeId) {
        // For a resource path "m1/l2", this gives APP_MODULES_DIRECTORY_PATH +
        // "/m1/l2/lesson.json".
        String path = AppDirectoryPath.APP_MODULES_DIRECTORY_PATH + "/" + lesson.getResourcePath() + "/lesson.json";
        File file = new File(path);
        if (file.exists()) {
            String jsonResponse = StringRWUtils.readJsonString(file.getAbsolutePath());
            if (!StringUtils.isNullOrEmpty(jsonResponse)) {
                Gson gson = GsonFactory.get();
                LessonData lessonData = null;
                try {
                    lessonData = gson.fromJson(jsonResponse, LessonData.class);
                } catch (JsonParseException e) {
                    // Unparseable content is treated like a missing lesson below.
                }
                if (lessonData != null) {
                    // The raw JSON string is bound, not the parsed object; the parse above only
                    // proves the content is valid.
                    GlobalContext.bind(GlobalContext.LESSON_DATA_HOLDER, jsonResponse);
                    Intent intent = new Intent(screen, LevelsScreenActivity.class);
                    intent.putExtra("theme.id.key", themeId);
                    intent.putExtra("module.id.key", lesson.getModuleId());
                    intent.putExtra("order.id.key", lesson.getOrder());
                    intent.putExtra("lesson.id.key", lesson.getLessonId());
                    intent.putExtra("resource.path", lesson.getResourcePath());

                    // Every module id of the theme goes along, in the holder's order, so the
                    // levels screen receives the whole module list and not just this lesson's
                    // module.
                    List<Module> modules = contentHolder.getModulesFromThemeId(themeId);
                    ArrayList<String> moduleIds = new ArrayList<>();
                    for (Module module : modules) {
                        moduleIds.add(module.getModuleId());
                    }
                    intent.putStringArrayListExtra("modules.array.key", moduleIds);
                    intent.putExtra("start.lesson.directly", true);
                    // If a LevelsScreenActivity is already in the task, the activities above it
                    // are cleared rather than a second copy being stacked.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    screen.startActivity(intent);

                } else {
                    dialog.dismiss();
                }

            } else {
                dialog.dismiss();
            }

        } else {
            dialog.dismiss();
        }
    }

    /**
     * The listener receives this object, the progress dialog and every argument, so it has all it
     * needs once LessonDownloadHelper finishes. Byte-level progress updates are ignored.
     */
    final void downloadLesson(LocalLesson lesson, String themeId, List<LessonInfo> lessonInfoList, String parentDir, Dialog dialog) {
        CustomProgressDialog progressDialog = AlertUtils.getCustomProgressDialog(screen, screen.getString(R.string.downloading_lesson));
        // Not cancelable, so the user can't back out of the progress dialog; only code can close
        // it.
        progressDialog.setCancelable(false);
        progressDialog.show();
        new LessonDownloadHelper(screen, lessonInfoList, parentDir, lesson.getModuleId(),
                new DownloadCompleteListener(this, progressDialog, lesson, themeId, lessonInfoList, parentDir, dialog),
                new ContentServerClientConfig.ProgressListener() {
                    @Override
                    public void update(long bytesRead, long contentLength, boolean done) {

                    }
                }).downloadLessons();
    }

    /**
     * Does nothing if show was never called or the dialog is already closed.
     */
    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public void show() {
        dialog = new Dialog(screen, R.style.AppTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_today_lesson);
        // Together with the next line, this means neither the back key nor an outside touch closes
        // the dialog; only dismiss or openLevelsScreen's failure path does.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        TextView startButton = (TextView) dialog.findViewById(R.id.bt_start_lesson);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // A null lesson here, or a null LessonInfo below, shows the same "not found" toast
                // and leaves the dialog open.
                LocalLesson lesson = contentHolder.getLessonFromId(themeId, moduleId);

                if (lesson != null) {
                    Module module = contentHolder.getModuleFromId(lesson.getModuleId());
                    // The theme id passed on comes from the lesson's module, not from the themeId
                    // field.
                    Theme theme = contentHolder.getThemeFromId(module.getThemeId());

                    boolean alreadyDownloaded = LevelUtils.isLessonDownloadedFully(lesson);

                    if (!alreadyDownloaded) {

                        // LessonDownloadHelper takes a list, so the single lesson is wrapped in
                        // one.
                        List<LessonInfo> lessonInfoList = new ArrayList<LessonInfo>();
                        LessonInfo lessonInfo = module.getLessonInfo(lesson.getLessonId());

                        if (lessonInfo != null) {
                            lessonInfoList.add(lessonInfo);
                            // The target is the lesson's module folder, e.g. module "m1" gives
                            // APP_MODULES_DIRECTORY_PATH + "/m1".
                            String parentDir = FileUtils.getDirectoryFile(AppDirectoryPath.APP_MODULES_DIRECTORY_PATH + "/" + lesson.getModuleId(), false).getAbsolutePath();

                            downloadLesson(lesson, theme.getThemeId(), lessonInfoList, parentDir, dialog);

                        } else {
                            AlertUtils.showToast(screen.getString(R.string.lesson_not_found));
                        }

                    } else {
                        // Lesson is already on disk, open the levels screen directly
                        openLevelsScreen(lesson, theme.getThemeId());
                    }

                } else {
                    AlertUtils.showToast(screen.getString(R.string.lesson_not_found));
                }

            }
        });

        line1View = (TextView) dialog.findViewById(R.id.tv_line_1);
        line2View = (TextView) dialog.findViewById(R.id.tv_line_2);

        // A null or empty text leaves whatever text the layout already holds.
        if (!StringUtils.isNullOrEmpty(line1Text)) {
            line1View.setText(line1Text);
        }
        if (!StringUtils.isNullOrEmpty(line2Text)) {
            line2View.setText(line2Text);
        }
    }
}
