/*
 * Shows the download choice screen. Tapping the lite button marks a lite download and swaps the
 * content area for a DownloadFragment.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import ru.gardaro.ravelauncher.R;
import ru.gardaro.ravelauncher.activity.MainActivity;

public class SelectFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View root = inflater.inflate(R.layout.fragment_select, container, false);
        Button button = root.findViewById(R.id.liteButton);
        button.setOnClickListener(this::startLiteDownload);
        return root;
    }

    private void startLiteDownload(View view)
    {
        // stateFlag must be set before the transaction, because the new DownloadFragment saves it
        // under the load preference when its view is created.
        MainActivity.stateFlag = 1;
        getActivity().getSupportFragmentManager().beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN) // анимация открытия фрагмента
                .replace(R.id.fragment_place, new DownloadFragment())
                .commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

}
