/*
 * Builds the home screen that shows player counts for three servers, the nickname and chosen
 * server, and a launch button. Counts come from the static AppConfig.serverOnline and
 * serverMaxOnline arrays. The nickname and server index are read from, and written back to, the
 * SAMP settings.ini under the game's external data folder through ini4j. Each change, a server tap
 * or a nickname edit, opens a fresh Wini on the same path, puts one key and stores the file, so
 * values written earlier by the other handlers are read back in and kept. The launch button starts
 * the game package's launcher activity.
 */
package app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.IOException;

import org.ini4j.Wini;

import app.network.ApiClient;
import app.AppConfig;
import ru.gardaro.ravelauncher.R;

public class HomeFragment extends Fragment {

    public ApiClient apiClient;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View root = inflater.inflate(R.layout.fragment_home, container, false);

        // Each server is tied to one index. Index 0 uses the mafia views, 1 the hassle views and 2
        // the black views, and each has a count text, an online marker and a tap target.
        final EditText nicknameField = root.findViewById(R.id.nickname);
        final ImageButton launchButton = root.findViewById(R.id.imageButton);

        final TextView mafiaText = root.findViewById(R.id.textView5);
        final TextView hassleText = root.findViewById(R.id.textView6);
        final TextView blackText = root.findViewById(R.id.textView7);

        final ImageView mafiaOnline = root.findViewById(R.id.imageView7);
        final ImageView hassleOnline = root.findViewById(R.id.imageView8);
        final ImageView blackOnline = root.findViewById(R.id.imageView9);

        final ImageView mafiaBtn = root.findViewById(R.id.imageView4);
        final ImageView hassleBtn = root.findViewById(R.id.imageView5);
        final ImageView blackBtn = root.findViewById(R.id.imageView6);

        apiClient = ApiClient.getInstance(getContext());

        // Only indices 0, 1 and 2 have a text view, so the switch skips any further entries. A
        // null count shows "0/0", and serverMaxOnline is read only when serverOnline is non-null.
        // For example, serverOnline[1] = 12 and serverMaxOnline[1] = 100 shows "12/100".
        for(int i = 0; i < AppConfig.serverOnline.length; i++)
        {

            switch (i)
            {
                case 0:
                    if(AppConfig.serverOnline[i] != null)
                            mafiaText.setText(AppConfig.serverOnline[i] + "/" + AppConfig.serverMaxOnline[i]);
                            else mafiaText.setText("0/0");

                break;
                case 1:
                    if(AppConfig.serverOnline[i] != null)
                        hassleText.setText(AppConfig.serverOnline[i] + "/" + AppConfig.serverMaxOnline[i]);
                            else hassleText.setText("0/0");
                break;
                case 2:
                    if(AppConfig.serverOnline[i] != null)
                         blackText.setText(AppConfig.serverOnline[i] + "/" + AppConfig.serverMaxOnline[i]);
                    else blackText.setText("0/0");
                break;
            }
        }

        try {
            // The file is read here, and store() writes it straight back before serverId is read.
            // The nickname is set before the TextWatcher below is attached, so loading it does not
            // trigger a write.
            Wini gameSettings = new Wini(new File(Environment.getExternalStorageDirectory() + "/Android/data/com.rockstargames.gtasa/files/SAMP/settings.ini"));
            nicknameField.setText(gameSettings.get("client", "name", String.class));
            gameSettings.store();
            int i = gameSettings.get("connection", "serverId", int.class);
            // A serverId of 0, 1 or 2 shows that server's marker and hides the other two. Any
            // other value leaves the markers as they were inflated from the layout.
            switch (i)
            {
                case 0:
                    mafiaOnline.setVisibility(View.VISIBLE); hassleOnline.setVisibility(View.INVISIBLE); blackOnline.setVisibility(View.INVISIBLE);
                    break;
                case 1:
                    mafiaOnline.setVisibility(View.INVISIBLE); hassleOnline.setVisibility(View.VISIBLE); blackOnline.setVisibility(View.INVISIBLE);
                    break;
                case 2:
                    mafiaOnline.setVisibility(View.INVISIBLE); hassleOnline.setVisibility(View.INVISIBLE); blackOnline.setVisibility(View.VISIBLE);
                    break;
            }
        } catch (IOException e) {
            // If the file can't be read, the field shows Nick_Name and the markers keep their
            // layout state. This text is also set before the watcher exists, so nothing is
            // written.
            e.printStackTrace();
            nicknameField.setText("Nick_Name");
        }
        // Tapping a server changes its marker before the write, so the marker changes even if the
        // file can't be stored, and any exception from reading or storing is only printed. The
        // hassle and black handlers below do the same with indices 1 and 2.
        mafiaBtn.setOnClickListener(v ->
        {
            mafiaOnline.setVisibility(View.VISIBLE); hassleOnline.setVisibility(View.INVISIBLE); blackOnline.setVisibility(View.INVISIBLE);
            try {
                Wini gameSettings = new Wini(new File(Environment.getExternalStorageDirectory() + "/Android/data/com.rockstargames.gtasa/files/SAMP/settings.ini"));
                gameSettings.put("connection", "serverId", 0);
                gameSettings.store();
            } catch (Exception e) { e.printStackTrace(); }
        });
        hassleBtn.setOnClickListener(v ->
        {
            mafiaOnline.setVisibility(View.INVISIBLE); hassleOnline.setVisibility(View.VISIBLE); blackOnline.setVisibility(View.INVISIBLE);
            try {
                Wini gameSettings = new Wini(new File(Environment.getExternalStorageDirectory() + "/Android/data/com.rockstargames.gtasa/files/SAMP/settings.ini"));
                gameSettings.put("connection", "serverId", 1);
                gameSettings.store();
            } catch (Exception e) { e.printStackTrace(); }
        });
        blackBtn.setOnClickListener(v -> {
            mafiaOnline.setVisibility(View.INVISIBLE); hassleOnline.setVisibility(View.INVISIBLE); blackOnline.setVisibility(View.VISIBLE);
            try {
                Wini gameSettings = new Wini(new File(Environment.getExternalStorageDirectory() + "/Android/data/com.rockstargames.gtasa/files/SAMP/settings.ini"));
                gameSettings.put("connection", "serverId", 2);
                gameSettings.store();
            } catch (Exception e) { e.printStackTrace(); }
        });


        launchButton.setOnClickListener(this::launchGame);

        // afterTextChanged runs after every edit, so the whole ini is reread and rewritten on each
        // keystroke, with the field's current text stored as client/name.
        nicknameField.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                try {
                    Wini gameSettings = new Wini(new File(Environment.getExternalStorageDirectory() + "/Android/data/com.rockstargames.gtasa/files/SAMP/settings.ini"));
                    gameSettings.put("client", "name", nicknameField.getText());
                    gameSettings.store();
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

        return root;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    /**
     * getLaunchIntentForPackage returns null when the game package isn't installed or has no
     * launcher activity, and then the tap does nothing.
     */
    private void launchGame(View view)
    {
        // Отравляем Intent для запуска игры
        Intent LaunchActivityGame = getActivity().getPackageManager().getLaunchIntentForPackage("com.rockstargames.gtasa");

        if (LaunchActivityGame != null)
        {
            startActivity(LaunchActivityGame);
        }
    }

}
