package info.codecheck.android.model;

import android.os.AsyncTask;

import info.codecheck.android.CodecheckApplication;
import info.codecheck.android.R;

import java.util.Map;

/**
 * The survey offerwall's texts. The first use reads them from the server (rest/survey/texts),
 * waiting for the answer as the offerwall's other calls do; until a read succeeds the app's own
 * texts stand in, and the next use tries again.
 */
public class SurveyTexts {
    private static SurveyTexts instance;

    private String title;
    private String subtitle;
    private String buttonText;
    private boolean loaded;

    public static synchronized SurveyTexts getInstance() {
        if (instance == null) {
            instance = new SurveyTexts();
        }
        if (!instance.loaded) {
            instance.load();
        }
        return instance;
    }

    private void load() {
        CodecheckApplication app = (CodecheckApplication) CodecheckApplication.getAppContext();
        title = app.getString(R.string.survey_offerwall_title);
        subtitle = app.getString(R.string.survey_offerwall_subtitle);
        buttonText = app.getString(R.string.survey_offerwall_button);
        final CodecheckService service = new CodecheckService(app.getSession());
        AsyncTask<Void, Void, Map> task = new AsyncTask<Void, Void, Map>() {
            @Override
            protected Map doInBackground(Void... voids) {
                try {
                    return service.loadSurveyTexts();
                } catch (ServiceException e) {
                    return null;
                }
            }
        };
        try {
            Map texts = task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get();
            if (texts != null) {
                if (texts.get("title") != null) title = texts.get("title").toString();
                if (texts.get("subtitle") != null) subtitle = texts.get("subtitle").toString();
                if (texts.get("buttonText") != null) buttonText = texts.get("buttonText").toString();
                loaded = true;
            }
        } catch (Exception e) {
            // the app's own texts stay
        }
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getButtonText() {
        return buttonText;
    }
}
