/*
 * Lets the user pick, add, edit and remove the entries of the LayerStore list shown in a spinner,
 * optionally start sign-in for the selected entry, and edit the map table and column settings. Add
 * and Edit both open one inline editor pane. Its OK button serves both modes: the mode is read
 * from the button's label, and the edited position is carried in the button's tag. Spinner
 * selection events and successful edits set changed. On dismiss, a set flag makes the dialog
 * report the selected entry's URL if it differs from the opening url, apply the filter and save
 * the layers. The url, signIn, changed and position values are carried across recreation through
 * the saved bundle.
 */
package pl.renrarex.procesy5.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;

import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;

import pl.renrarex.procesy5.R;
import pl.renrarex.procesy5.cache.LayerStore;
import pl.renrarex.procesy5.cache.LayerStore.Layer;
import pl.renrarex.procesy5.settings.AppSettings;
import pl.renrarex.procesy5.ui.ParseUtils;
import pl.renrarex.procesy5.view.Dialogs;
import pl.renrarex.procesy5.wfs.WfsUrlBuilder;

public final class UrlDialog extends DialogFragment implements View.OnClickListener,
  AdapterView.OnItemSelectedListener {

  /**
   * URL the dialog was opened with; on dismiss it is compared with the selected entry's URL to
   * decide whether the listener is told.
   */
  private String url;
  /**
   * When true, the sign-in button is made visible and wired in onCreateDialog.
   */
  private boolean signIn = false;
  /**
   * Gates reporting and saving in onDismiss; set by spinner selection callbacks and by a
   * successful add or save.
   */
  private boolean changed = false;
  private EditText mapTableEdit;
  private EditText mapColumnEdit;
  private Spinner apiSpinner;
  private IUrlDialogListener listener;
  private View dialogView;

  public UrlDialog() {
    // Required empty public constructor
  }

  /**
   * Fields are set directly rather than through arguments, so after recreation they come back only
   * from the bundle written in onSaveInstanceState.
   */
  public static UrlDialog newInstance(String url, boolean signIn) {
    UrlDialog fragment = new UrlDialog();
    fragment.signIn = signIn;
    fragment.url = url;
    return fragment;
  }

  /**
   * Returns false only when the new values fail the checks, after a toast. An unchanged entry
   * returns true with nothing changed, so Save closes the editor.
   */
  private boolean updateEntry(int id, String name, String url) {
    Layer[] layers = LayerStore.getLayers();
    Layer layer = layers[id];
    // Only a real change is validated; saving identical values skips the checks below.
    if (!name.equals(layer.name) || !url.equals(layer.url)) {
      if (TextUtils.isEmpty(name) || TextUtils.isEmpty(url)) {
        Dialogs.showToast(getActivity(), getString(R.string.message_not_empty));
        return false;
      }

      // check for duplicates
      for (int i = layers.length; --i >= 0; ) {
        if (i != id && StringUtils.equals(layers[i].url, url)) {
          Dialogs.showToast(getActivity(), getString(R.string.message_url_exists));
          return false;
        }
      }

      layer.name = name;
      layer.url = url;
      ((ArrayAdapter<Layer>) apiSpinner.getAdapter()).notifyDataSetChanged();
      return true;
    }
    return true;
  }

  /**
   * Returns false after a toast if a field is empty or the URL already exists in any entry;
   * otherwise appends the entry and rebuilds the spinner.
   */
  private boolean addEntry(String name, String url) {
    Layer[] layers = LayerStore.getLayers();
    if (TextUtils.isEmpty(name) || TextUtils.isEmpty(url)) {
      Dialogs.showToast(getActivity(), getString(R.string.message_not_empty));
      return false;
    }

    // check for duplicates
    for (int i = layers.length; --i >= 0; ) {
      if (StringUtils.equals(layers[i].url, url)) {
        Dialogs.showToast(getActivity(), getString(R.string.message_url_exists));
        return false;
      }
    }

    // add new entry
    Layer layer = new Layer(name, url, false);
    // Builds a new array one longer with the new layer last. For example, 3 entries become 4, with
    // the new one at index 3.
    Layer[] newLayers = Arrays.copyOf(LayerStore.layers, LayerStore.layers.length + 1);
    newLayers[newLayers.length - 1] = layer;
    LayerStore.setLayers(newLayers);

    // A new adapter is built over the grown array, since an ArrayAdapter over an array cannot
    // grow.
    populateSpinner(newLayers);
    return true;
  }

  /**
   * Replaces the adapter on each call, so callers pass the full current array.
   */
  public void populateSpinner(Layer[] layers) {
    ArrayAdapter<Layer> adapter =
      new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, layers);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    apiSpinner.setAdapter(adapter);
  }

  /**
   * Overload kept beside onAttach(Context) so hosts on either platform path get the listener; a
   * host without IUrlDialogListener makes this throw.
   */
  @Override
  public void onAttach(Activity context) {
    super.onAttach(context);
    if (context instanceof IUrlDialogListener) {
      listener = (IUrlDialogListener) context;
      getActivity().invalidateOptionsMenu();
      return;
    }
    throw new RuntimeException(context.toString() + " must implement IURLDialogListener");
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    if (context instanceof IUrlDialogListener) {
      listener = (IUrlDialogListener) context;
      getActivity().invalidateOptionsMenu();
      return;
    }
    throw new RuntimeException(context.toString() + " must implement IURLDialogListener");
  }

  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.btn_sign_in:
        if (listener != null) {
          Layer layer = (Layer) apiSpinner.getSelectedItem();
          if (layer != null) {
            listener.onSignIn(this, layer.url);
          }
        }
        break;
      case R.id.btn_remove:
        // The position is captured now, and the confirm callback removes that index later.
        final Layer layer = (Layer) apiSpinner.getSelectedItem();
        if (layer != null) {
          final int pos = apiSpinner.getSelectedItemPosition();
          Dialogs.showHelpDialog(getFragmentManager(), getString(R.string.title_del_api),
            "\"" + layer.name + "\"", getString(R.string.action_del_address),
            getString(R.string.action_cancel),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                Layer[] layers = LayerStore.layers;
                int n = layers.length;
                // Guards against a list that shrank while the confirm dialog was open. Example: n
                // 3, pos 1 copies index 0, then index 2 into slot 1, leaving 2 entries.
                if (pos >= 0 && pos < n) {
                  Layer[] newLayers = new Layer[n - 1];
                  System.arraycopy(layers, 0, newLayers, 0, pos);
                  System.arraycopy(layers, pos + 1, newLayers, pos, n - pos - 1);
                  LayerStore.setLayers(newLayers);
                  layers = newLayers;
                }
                // Repopulates even when nothing was removed, so the spinner always reflects
                // LayerStore.layers.
                populateSpinner(layers);
              }
            });
        }
        break;
      case R.id.btn_add:
      case R.id.btn_edit:
        // Edit opens the editor only when an entry is selected; add opens it on an empty list too.
        Layer selected = (Layer) apiSpinner.getSelectedItem();
        if (selected != null || view.getId() == R.id.btn_add) {
          View editPane = dialogView.findViewById(R.id.content_api_edit);
          // On first use the stub is made visible, which inflates the edit pane. OK and Cancel are
          // wired only then; later opens just unhide the pane.
          if (editPane == null) {
            dialogView.findViewById(R.id.stub).setVisibility(View.VISIBLE);
            editPane = dialogView.findViewById(R.id.content_api_edit);
            dialogView.findViewById(R.id.btn_ok).setOnClickListener(this);
            dialogView.findViewById(R.id.btn_cancel).setOnClickListener(this);
          } else {
            editPane.setVisibility(View.VISIBLE);
          }
          Button button = (Button) editPane.findViewById(R.id.btn_ok);
          // Position used by updateEntry in edit mode. In add mode it is stored but not read.
          button.setTag(apiSpinner.getSelectedItemPosition());

          String newUrl;
          String newName;
          if (view.getId() == R.id.btn_add) {
            // add new api
            button.setText(getString(R.string.action_add_api));
            newUrl = "https://";
            newName = "";
          } else {
            // edit api
            button.setText(getString(R.string.action_save));
            newName = selected.name;
            newUrl = selected.url;
          }
          ((EditText) editPane.findViewById(R.id.edit_api_name)).setText(
            newName == null ? "" : newName);
          ((EditText) editPane.findViewById(R.id.edit_api_url)).setText(newUrl == null ? "" : newUrl);
          // The list and settings panes are hidden while the editor is shown, and restored when it
          // closes.
          dialogView.findViewById(R.id.content_api).setVisibility(View.GONE);
          dialogView.findViewById(R.id.content1).setVisibility(View.GONE);
        }
        break;
      case R.id.btn_ok:
      case R.id.btn_cancel:
        if (view.getId() == R.id.btn_ok) {
          String newName = ((EditText) dialogView.findViewById(R.id.edit_api_name)).getText().toString();
          String newUrl = ((EditText) dialogView.findViewById(R.id.edit_api_url)).getText().toString();
          Button button = (Button) view;
          // Add mode is recognised by the button text, so the add and save labels must differ.
          if (button.getText().equals(getString(R.string.action_add_api))) {
            if (!addEntry(newName, newUrl)) {
              // A failed check breaks out before the panes are swapped back, leaving the editor
              // open for correction.
              break;
            }
          } else if (!updateEntry((Integer) button.getTag(), newName, newUrl)) {
            break;
          }
          changed = true;
        }
        // Reached on Cancel or after a successful add or save.
        dialogView.findViewById(R.id.content_api_edit).setVisibility(View.GONE);
        dialogView.findViewById(R.id.content_api).setVisibility(View.VISIBLE);
        dialogView.findViewById(R.id.content1).setVisibility(View.VISIBLE);
        break;
    }
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    Layer[] layers = LayerStore.getLayers();

    int selIndex = -1;
    if (savedInstanceState == null) {
      // Scans from the end and stops at the first hit, so among duplicate URLs the highest index
      // wins. No match leaves -1 and no explicit selection.
      for (int i = layers.length; --i >= 0; ) {
        if (StringUtils.equals(layers[i].url, url)) {
          selIndex = i;
          break;
        }
      }
    } else {
      // Restores from the saved state. A missing "changed" key defaults to true.
      url = savedInstanceState.getString("url", WfsUrlBuilder.dbUrl);
      signIn = savedInstanceState.getBoolean("sign", false);
      changed = savedInstanceState.getBoolean("changed", true);
      selIndex = savedInstanceState.getInt("position", 0);
    }

    AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(getActivity());
    dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_url, null);
    {
      apiSpinner = (Spinner) dialogView.findViewById(R.id.spn_api);
      apiSpinner.setOnItemSelectedListener(this);
      populateSpinner(layers);
      if (selIndex >= 0 && selIndex < layers.length) {
        apiSpinner.setSelection(selIndex);
      }

      ImageButton imageButton = (ImageButton) dialogView.findViewById(R.id.btn_add);
      imageButton.setOnClickListener(this);
      imageButton = (ImageButton) dialogView.findViewById(R.id.btn_edit);
      imageButton.setOnClickListener(this);
      imageButton = (ImageButton) dialogView.findViewById(R.id.btn_remove);
      imageButton.setOnClickListener(this);

      // Sign-in stays hidden and unwired unless requested.
      if (signIn) {
        imageButton = (ImageButton) dialogView.findViewById(R.id.btn_sign_in);
        imageButton.setOnClickListener(this);
        imageButton.setVisibility(View.VISIBLE);
      }

      mapTableEdit = (EditText) dialogView.findViewById(R.id.url_map_table);
      mapTableEdit.setText(AppSettings.wmsTabName);

      mapColumnEdit = (EditText) dialogView.findViewById(R.id.url_map_column);
      mapColumnEdit.setText(AppSettings.wmsColName);

      // update api filter
      if (!StringUtils.equals(url, WfsUrlBuilder.dbUrl)) {
        LayerStore.applyFilter(url);
        AppSettings.setDbUrl(url);
      }
    }

    AlertDialog dialog = dlgBuilder.setView(dialogView).setTitle(
      getResources().getString(R.string.title_url)).create();
    ParseUtils.setKeyboardHidden(dialog);
    return dialog;
  }

  @Override
  public void onDismiss(DialogInterface dialogInterface) {
    ParseUtils.hideKeyboard(getActivity());
    // Both reporting and saving are skipped when nothing set changed.
    if (changed) {
      Layer layer = (Layer) apiSpinner.getSelectedItem();
      if (layer != null) {
        String newUrl = layer.url;
        if (!TextUtils.equals(url, newUrl)) {
          if (listener != null) {
            listener.onUrlChanged(newUrl);
          }
          // update api filter
          LayerStore.applyFilter(newUrl);
        }
      }
      // save layers
      LayerStore.saveLayers();
    }

    // Table and column settings are written only when the text differs from the current value.
    String newTable = mapTableEdit.getText().toString();
    if (!AppSettings.wmsTabName.equals(newTable)) {
      AppSettings.setWmsTabName(newTable);
    }

    String newColumn = mapColumnEdit.getText().toString();
    if (!AppSettings.wmsColName.equals(newColumn)) {
      AppSettings.setWmsColName(newColumn);
    }
    super.onDismiss(dialogInterface);
  }

  @Override
  public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    changed = true;
  }

  @Override
  public void onNothingSelected(AdapterView<?> parent) {
    changed = true;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putBoolean("sign", signIn);
    outState.putBoolean("changed", changed);
    outState.putString("url", url);
    // Read back as selIndex in onCreateDialog.
    outState.putInt("position", apiSpinner.getSelectedItemPosition());
  }

  /**
   * Must be implemented by the hosting activity; onAttach throws otherwise.
   */
  public interface IUrlDialogListener {
    void onSignIn(UrlDialog dialog, String url);

    void onUrlChanged(String url);
  }
}
