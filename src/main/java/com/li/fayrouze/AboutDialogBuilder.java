package com.li.fayrouze;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;

final class AboutDialogBuilder {

    static AlertDialog createAboutDialog(Context context) {
        final String title = context.getString(R.string.about_dialog_title, context.getString(R.string.app_name));

        // The same themed context inflates the view and builds the dialog, so both take the
        // AboutDialog style.
        final Context themedContext = new ContextThemeWrapper(context, R.style.AboutDialog);
        final View aboutView = View.inflate(themedContext, R.layout.about_dialog, null);

        TextView label = (TextView)aboutView.findViewById(R.id.app_version);
        if (label != null) {
            // Html.fromHtml renders any markup in the formatted string; if the package lookup
            // fails, the version part is an empty string.
            String formatted = context.getString(R.string.about_dialog_app_version, getAppVersion(context));
            label.setText(Html.fromHtml(formatted));
        }

        label = (TextView)aboutView.findViewById(R.id.app_developer);
        if (label != null) {
            // The developer name is passed already wrapped in bold tags, which fromHtml below
            // turns into styled text.
            String formatted = context.getString(R.string.about_dialog_developed_by, "<b>Example Apps</b>");

            label.setText(Html.fromHtml(formatted));
            label.setVisibility(View.VISIBLE);
        }

        label = (TextView)aboutView.findViewById(R.id.build_version);
        if (label != null) {
            String formatted = context.getString(R.string.about_dialog_build_version, "4.6.2/336");
            label.setText(formatted);
        }

        label = (TextView)aboutView.findViewById(R.id.copyright);
        if (label != null) {
            String formatted = context.getString(R.string.about_dialog_copyright, "2016");
            label.setText(formatted);
        }

        View view = aboutView.findViewById(R.id.about_separator);
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }

        // This view and the three after it are hidden whatever visibility the layout gives them.
        view = aboutView.findViewById(R.id.about_andromo);
        if (view != null) {
            view.setVisibility(View.GONE);
        }
        view = aboutView.findViewById(R.id.andromo_logo);
        if (view != null) {
            view.setVisibility(View.GONE);
        }
        view = aboutView.findViewById(R.id.andromo_banner);
        if (view != null) {
            view.setVisibility(View.GONE);
        }

        label = (TextView)aboutView.findViewById(R.id.custom_text);
        if (label != null) {
            label.setVisibility(View.GONE);
        }

        AnalyticsTracker.isEnabled();

        view = aboutView.findViewById(R.id.analytics_notice);
        if (view != null) {
            view.setVisibility(View.GONE);
        }

        return new AlertDialog.Builder(themedContext)
            .setTitle(title)
            .setView(aboutView)
            .setPositiveButton(android.R.string.ok, null)
            .setIcon(R.drawable.ic_launcher_icon)
            .create();
    }

    /**
     * Reads versionName for this app's own package; a NameNotFoundException becomes an empty
     * string instead of propagating.
     */
    private static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

}
