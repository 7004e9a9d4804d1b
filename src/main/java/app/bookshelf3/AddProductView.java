/*
 * Declares, as an extension of Mediator, the calls through which other code reads and drives a
 * product view: text, price and image setters, state queries, list and row handling, JSON binding,
 * and dialogs, toasts and progress indicators. It carries no implementation or shared state of its
 * own, so each implementing class decides how these calls map onto its widgets and in what order
 * they may be made.
 */
package app.bookshelf3;

import app.core.Mediator;

import android.os.Bundle;
import android.view.View;

import com.tordenex.bookshelf.AddProductActivity;

import app.book.UserEntitlement;

import jsbridge.WebViewJsBridge;

import org.json.JSONObject;

public interface AddProductView extends Mediator
{

  void setSubtitle(String string);
  void setLoading(String string, boolean b);
  String getLabel();
  void setDescription(String string);
  void setPath(String string);
  void resetForm();
  boolean isSaved();
  boolean isEnabled();
  void setCount(int length);
  void updateSummary(String key, String val);
  void setCategory(String string);
  void setActivity(AddProductActivity a);
  UserEntitlement findEntry(String string);
  void showWarning(String string);
  void hideProgress();
  String getCurrentKey();
  void refreshList();
  void updateFlag(String string, Boolean b);
  boolean isConnected();
  String getProductId();
  void setStatus(String status);
  void onRetry();
  void loadData();
  void setImage(String src);
  void setPrice(String format);
  boolean isEmpty2();

  int findPosition(String currentKey);

  void onButtonClick(View v);
  void clearList();
  void openScanner();
  void closeScreen();

  void addItem(String s);

  void finishEditing();
  void setTitle(String title);

  void bindJson(JSONObject json);
  void applyJson(JSONObject json);
  boolean hasPermission();

  void showToast(String string);
  void showMessage(String title, String string);
  void clearFields();
  /**
   * The meaning of both strings and of the flag is left to the implementation; the signature gives
   * only their positions.
   */
  void showDialog(String string, String string2, boolean b);
  void dismissDialog();
  void showLoading();
  int getRowCount();
  void showInfo(String string);
  void showError(String string);
  void setChecked(String key, boolean b);
  void notifyChanged();
  void updateView();

  void resumeView();
  Bundle getSavedState();
  void showProduct(WebViewJsBridge web);
  
}
