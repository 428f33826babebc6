/*
 * Sends a support message typed into a form and reports the outcome in a dialog. onCreate takes
 * the Page from the "page" argument for the header title. Send reads the three text fields, shows
 * the progress bar, blocks touches and starts SendFeedbackTask. The task builds a JSON body off
 * the main thread and posts it as "SendFeedback" through JsonRequest. When it finishes, it hides
 * the bar and shows a dialog whose dismissal restores touches, and OK also pops the fragment. The
 * fragment and task share the progressBar field and the window's touch-block flag.
 */
package dk.rallara.Fragments.Support;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import dk.rallara.Fragments.BaseFragment;
import dk.rallara.R;

import java.lang.ref.WeakReference;

import models.Page;

import org.json.JSONException;
import org.json.JSONObject;

import utilities.JsonRequest;
import utilities.Utilities;

public class ContactFormFragment extends BaseFragment {
    public Page page;
    public ProgressBar progressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must carry a serializable Page under "page"; its title fills the header in
        // onViewCreated.
        page = (Page) getArguments().getSerializable("page");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_contact_form, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        progressBar = view.findViewById(R.id.progress_bar);

            getView().findViewById(R.id.btnSend).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Fields are read at click time, so what is sent is the text on screen when
                    // Send is pressed.
                    String name = ((TextView) view.findViewById(R.id.txtName)).getText().toString();
                    String email = ((TextView) view.findViewById(R.id.txtEmail)).getText().toString();
                    String message = ((TextView) view.findViewById(R.id.txtMessage)).getText().toString();

                    progressBar.setVisibility(View.VISIBLE);
                    // Blocks every touch on the window while sending. Closing the result dialog
                    // or leaving the form clears this flag again.
                    getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

                    // The argument order sets the JSON keys: index 0 is name, 1 is email and 2 is
                    // message.
                    new SendFeedbackTask(ContactFormFragment.this).execute(name, email, message);
                }
            });
            ((TextView) getView().findViewById(R.id.title)).setText(page.getTitle());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Left while sending (the back key still works): the window takes touches again.
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    /**
     * The class is static and holds the fragment only through a WeakReference, so a running
     * request does not keep a destroyed fragment in memory.
     */
    private static class SendFeedbackTask extends AsyncTask<String, Void, JSONObject> {

        private final WeakReference<ContactFormFragment> fragment;

        SendFeedbackTask(ContactFormFragment fragment) {
            this.fragment = new WeakReference<>(fragment);
        }

        @Override
        protected JSONObject doInBackground(String... strings) {
            JSONObject jsonObject = new JSONObject();

            // A JSONException is only printed, and the request is still posted with the keys put
            // before it.
            try {
                jsonObject.put("name", strings[0]);
                jsonObject.put("email", strings[1]);
                jsonObject.put("message", strings[2]);
                jsonObject.put("platform", "android");
                jsonObject.put("version", Utilities.getVersion());

            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Uses the fragment's activity as the request context; the call blocks this background
            // thread until the reply arrives.
            return new JsonRequest(fragment.get().getActivity(), "SendFeedback").Post(jsonObject);
        }

        @Override
        protected void onPostExecute(final JSONObject jsonObject) {

            // Nothing is updated when the fragment or its activity is gone or finishing. The
            // form's onDestroyView has then cleared the touch block.
            if(fragment == null || fragment.get() == null ||
                    fragment.get().getActivity() == null || fragment.get().getActivity().isFinishing())
                return;

            fragment.get().progressBar.setVisibility(View.GONE);

            fragment.get().getActivity().runOnUiThread(()-> {

                        // The message stays "Error" unless the reply has "sent" set to true. A
                        // missing key, a false value or a null reply all keep it, because the call
                        // then throws and the catch below takes the exception.
                        String message = "Error";

                        try {
                            if (jsonObject.getBoolean("sent"))
                                message = fragment.get().getString(R.string.feedback_sent);

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.get().getActivity());
                        builder.setMessage(message);
                        builder.setCancelable(true);
                        // Back or a tap outside the dialog closes it too, leaving the form usable.
                        builder.setOnCancelListener(dialog -> fragment.get().getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE));
                        // OK cancels the dialog, clears the touch block, then removes the form
                        // through BaseFragment.popFragment.
                        builder.setPositiveButton(fragment.get().getString(R.string.ok),
                                (dialog, id) -> {
                                    dialog.cancel();
                                    fragment.get().getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

                                    fragment.get().popFragment();
                                });

                        AlertDialog alert = builder.create();
                        alert.show();
            });
        }
    }
}
