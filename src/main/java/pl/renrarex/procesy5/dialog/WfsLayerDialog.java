/*
 * Shows the details of one timeline layer, found by id in the main activity's layer adapter, and
 * lets the user edit its title and comment. The refresh button requests the server's capabilities
 * and looks for a replacement table definition, first by the stored full name and then by short
 * name after confirmation. A found definition is kept in layer and source and shown through
 * fillFields. OK hands the id, texts, layer and source to the host listener; layer and source stay
 * null if no definition was found. Across recreation, the chosen pair is parked in the App object
 * under this fragment's hashCode.
 */
package pl.renrarex.procesy5.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import pl.renrarex.procesy5.App;
import pl.renrarex.procesy5.MainActivity;
import pl.renrarex.procesy5.R;
import pl.renrarex.procesy5.cache.CapabilityCache;
import pl.renrarex.procesy5.layer.LayerNode;
import pl.renrarex.procesy5.model.TableInfo;
import pl.renrarex.procesy5.model.TimelineModel;
import pl.renrarex.procesy5.net.ServerSettings;
import pl.renrarex.procesy5.ui.Labels;
import pl.renrarex.procesy5.ui.ParseUtils;
import pl.renrarex.procesy5.view.Dialogs;

public final class WfsLayerDialog extends DialogFragment implements View.OnClickListener {

  private String title;
  private int layerId = -1;
  /**
   * Replacement definition found by a refresh; null until one is chosen.
   */
  TableInfo layer;
  /**
   * Server that the layer came from; it is set together with layer.
   */
  ServerSettings source;
  EditText titleEdit;
  EditText commentEdit;
  private IWfsLayerListener listener;
  private View dialogView;
  private TextView urlView;
  private TextView nameView;
  private TextView fullNameView;
  private TextView prefixView;

  /**
   * Fields are set directly, and onSaveInstanceState stores them for recreation.
   */
  public static void show(FragmentManager fm, String title, int layerId) {
    WfsLayerDialog dialog = new WfsLayerDialog();
    dialog.layerId = layerId;
    dialog.title = title;
    dialog.show(fm, "WfsLayerDialog");
  }

  /**
   * The listener is cleared in onDetach, so async callbacks check this to avoid touching a dialog
   * that is gone.
   */
  public boolean hasListener() {
    return listener != null;
  }

  /**
   * Overload kept beside onAttach(Context); both throw if the host lacks IWfsLayerListener.
   */
  @Override
  public void onAttach(Activity context) {
    super.onAttach(context);
    if (context instanceof IWfsLayerListener) {
      listener = (IWfsLayerListener) context;
      return;
    }
    throw new RuntimeException(context.toString() + " must implement IWfsNameDialogListener");
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    if (context instanceof IWfsLayerListener) {
      listener = (IWfsLayerListener) context;
      return;
    }
    throw new RuntimeException(context.toString() + " must implement IWfsNameDialogListener");
  }

  @Override
  public void onDetach() {
    super.onDetach();
    listener = null;
  }

  /**
   * Disables the refresh button and shows progress while a request is pending.
   */
  final void setBusy(boolean busy) {
    dialogView.findViewById(R.id.btn).setEnabled(!busy);
    dialogView.findViewById(R.id.progress).setVisibility(busy ? View.VISIBLE : View.INVISIBLE);
  }

  @Override
  public void onClick(View v) {
    if (v.getId() == R.id.btn) {
      final Activity activity = getActivity();
      if (activity != null) {
        final MainActivity mainActivity = (MainActivity) activity;
        // The node is looked up again at click time, so a layer removed meanwhile makes the click
        // do nothing.
        LayerNode node = mainActivity.layerAdapter.findById(layerId);
        if (node != null && node instanceof TimelineModel) {
          final TimelineModel timeline = (TimelineModel) node;
          final ServerSettings server = mainActivity.server;
          if (server != null) {
            // The key is captured so the callback reacts only to the response for this server.
            final String key = server.key;
            setBusy(true);
            CapabilityCache.requestCapabilities(server,
              new CapabilityCache.CapabilityFilter() {
                @Override
                public boolean matches(HashMap<String, CapabilityCache.CapabilityEntry> cache,
                                       String url, final ArrayList<TableInfo> layers,
                                       String error, int errorCode) {
                  // Returns true only for the response whose url equals the key; every other
                  // response returns false and is ignored here.
                  if (key.equals(url)) {
                    // Busy is cleared even if the dialog has been detached.
                    setBusy(false);
                    if (WfsLayerDialog.this.hasListener()) {
                      if (layers != null) {
                        // The first attempt matches the stored full name held in subtitle.
                        final TableInfo newLayer = CapabilityCache.getLayer(key, timeline.subtitle);
                        if (newLayer != null) {
                          WfsLayerDialog.this.layer = newLayer;
                          WfsLayerDialog.this.source = server;
                          // The user's current title and comment text are passed back, so a
                          // refresh does not overwrite them.
                          fillFields(newLayer.key, newLayer.shortName, newLayer.fullName,
                            titleEdit.getText().toString(), commentEdit.getText().toString());
                        } else {
                          // The fallback matches on the short name held in unit. The replacement
                          // is applied only after the user confirms it.
                          final TableInfo checkLayer = CapabilityCache.findLayerByName(
                            key, timeline.unit);
                          if (checkLayer != null) {
                            Dialogs.showAlert(getActivity(), null,
                              getString(R.string.message_replace_wfs_def)
                                + "\n\n" + getString(R.string.message_old_name)
                                + ":\n   " + timeline.subtitle
                                + "\n" + getString(R.string.message_new_name)
                                + ":\n   " + checkLayer.fullName,
                              Labels.actionReplace, Labels.actionCancel, R.drawable.ic_error_black_36dp,
                              new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                  if (WfsLayerDialog.this.hasListener()) {
                                    WfsLayerDialog.this.layer = checkLayer;
                                    WfsLayerDialog.this.source = server;
                                    fillFields(checkLayer.key, checkLayer.shortName, checkLayer.fullName,
                                      titleEdit.getText().toString(), commentEdit.getText().toString());
                                  }
                                }
                              });
                          } else {
                            // Neither lookup found a definition.
                            Dialogs.showDialogWithIcon(getFragmentManager(),
                              getString(R.string.error),
                              getString(R.string.request) + ": GetCapabilities" + Labels.lineSeparator
                                + getString(R.string.error) + ": " + getString(R.string.error_no_wfs_def),
                              Labels.actionClose, R.drawable.ic_error_black_36dp);
                          }
                        }
                      } else if (error != null) {
                        Dialogs.showDialogWithIcon(getFragmentManager(),
                          getString(R.string.error),
                          getString(R.string.request) + ": GetCapabilities" + Labels.lineSeparator
                            + getString(R.string.error) + ": " + error,
                          Labels.actionClose, R.drawable.ic_error_black_36dp);
                      }
                    }
                    return true;
                  }
                  return false;
                }
              });
          }
        }
      }
    }
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    if (savedInstanceState != null) {
      title = savedInstanceState.getString("title");
      layerId = savedInstanceState.getInt("id");
      // the chosen layer is kept in the application object across recreation
      int hash = savedInstanceState.getInt("WfsLayerDialog", 0);
      if (hash != 0) {
        Object object = App.instance.takeObject(hash);
        if (object != null) {
          layer = ((LayerRef) object).layer;
          source = ((LayerRef) object).source;
        }
      }
    }

    Activity activity = getActivity();
    if (activity != null) {
      MainActivity mainActivity = (MainActivity) activity;
      LayerNode node = mainActivity.layerAdapter.findById(layerId);
      if (node != null && node instanceof TimelineModel) {
        TimelineModel timeline = (TimelineModel) node;
        dialogView = View.inflate(getActivity(), R.layout.dialog_wfs_layer, null);

        urlView = (TextView) dialogView.findViewById(R.id.url);
        nameView = (TextView) dialogView.findViewById(R.id.name);
        prefixView = (TextView) dialogView.findViewById(R.id.prefix);
        fullNameView = (TextView) dialogView.findViewById(R.id.full_name);
        titleEdit = (EditText) dialogView.findViewById(R.id.title);
        commentEdit = (EditText) dialogView.findViewById(R.id.comment);

        // Fresh creation prefills title and comment from the timeline. On recreation, nulls leave
        // the edit fields' current text in place.
        fillFields(timeline.getDescription(), timeline.unit, timeline.subtitle,
          savedInstanceState == null ? timeline.pattern : null,
          savedInstanceState == null ? timeline.comment : null);

        dialogView.findViewById(R.id.btn).setOnClickListener(this);

        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
          .setView(dialogView)
          .setTitle(title)
          .setNegativeButton(Labels.actionCancel, null)
          .setPositiveButton(Labels.actionOk, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              String title = titleEdit.getText().toString();
              String filter = commentEdit.getText().toString();
              // Layer and source may be null when no refresh definition was chosen.
              listener.onLayerSaved(layerId, title, filter, layer, source);
              dialog.dismiss();
            }
          })
          .create();

        ParseUtils.setKeyboardHidden(alertDialog);
        return alertDialog;
      }
    }
    // A null dialog is returned when the activity is gone or the id no longer names a timeline.
    return null;
  }

  @Override
  public void onDismiss(DialogInterface dialogInterface) {
    super.onDismiss(dialogInterface);
    ParseUtils.hideKeyboard(getActivity());
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    outState.putString("title", title);
    outState.putInt("id", layerId);
    // The pair is stored only when both halves are set; otherwise no hash key is written.
    if (layer != null && source != null) {
      int hash = hashCode();
      outState.putInt("WfsLayerDialog", hash);
      App.instance.putObject(hash, new LayerRef(source, layer));
    }
    super.onSaveInstanceState(outState);
  }

  /**
   * Splits newName at its last colon into prefix and name. For example, "ns:roads" gives "ns" and
   * "roads", "a:b:c" gives "a:b" and "c", and no colon gives an empty prefix. A null title or
   * comment leaves the field unchanged.
   */
  final void fillFields(String newDesc, String newUnit, String newName, String newTitle,
                        String newComment) {
    String prefix = "";
    if (newName == null) {
      newName = "";
    }
    int pos = newName.lastIndexOf(':');
    if (pos >= 0) {
      prefix = newName.substring(0, pos);
      newName = newName.substring(pos + 1);
    }
    urlView.setText(newDesc == null ? "" : newDesc);
    nameView.setText(newUnit == null ? "" : newUnit);
    prefixView.setText(prefix);
    fullNameView.setText(newName);
    if (newTitle != null) {
      titleEdit.setText(newTitle);
    }
    if (newComment != null) {
      commentEdit.setText(newComment);
    }
  }

  /**
   * Keeps the server and layer together while held by the App object across recreation.
   */
  private static final class LayerRef {
    final ServerSettings source;
    final TableInfo layer;

    public LayerRef(ServerSettings source, TableInfo layer) {
      this.source = source;
      this.layer = layer;
    }

  }

  /**
   * Must be implemented by the hosting activity; onAttach throws otherwise.
   */
  public interface IWfsLayerListener {
    void onLayerSaved(int id, String title, String comment, TableInfo layer, ServerSettings source);
  }

}
