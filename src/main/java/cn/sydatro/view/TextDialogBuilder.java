/*
 * Offers a fluent builder around a private ConfirmDialog subclass that shows a message. The
 * constructor creates the dialog from the text layout and sets its window to wrap its content.
 * Each setter forwards to the dialog and returns the builder so calls can be chained, and show()
 * displays the dialog.
 */
package cn.sydatro.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import cn.sydatro.R;

/*
 * 文字弹框构建
 */
public class TextDialogBuilder {

	private Context context;
	private TextDialog dialog;

	/**
	 * 构造函数
	 * 
	 * @param context
	 */
	public TextDialogBuilder(Context context) {
		this.context = context;
		dialog = new TextDialog(context, R.layout.com_textdialog_layout);
		// The window attributes are read, changed and written back, so the wrap-content size
		// applies to the window itself rather than only to the layout.
		WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
		layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		dialog.getWindow().setAttributes(layoutParams);
	}

	/**
	 * 创建构造者
	 * 
	 * @param context
	 * @return
	 */
	public static TextDialogBuilder create(Context context) {
		return new TextDialogBuilder(context);
	}

	/**
	 * 设置要显示的内容
	 * 
	 * @param message 要显示的内容
	 * @param gravity 文字对齐方式 (a Gravity constant such as Gravity.CENTER)
	 */
	public TextDialogBuilder setMessage(CharSequence message, int gravity) {
		// The gravity is applied to the message view before the text is set.
		dialog.setMessage(message, gravity);
		return this;
	}

	/**
	 * 设置确定按钮上显示的文本及单击事件
	 * 
	 * @param positive
	 * @return
	 */
	public TextDialogBuilder setPositiveButton(String positive,
			ConfirmDialog.DialogButtonListener listener) {
		dialog.setPositiveButton(positive, listener);
		return this;
	}

	/**
	 * 设置取消按钮上显示的文本
	 * 
	 * @param negative
	 * @return
	 */
	public TextDialogBuilder setNegativeButton(String negative,
			ConfirmDialog.DialogButtonListener listener) {
		dialog.setNegativeButton(negative, listener);
		return this;
	}

	/**
	 * 设置Dialog是否可以被取消
	 * 
	 * @param cancelable
	 * @return
	 */
	public TextDialogBuilder setCancelable(boolean cancelable) {
		dialog.setCancelable(cancelable);
		return this;
	}

	public void show() {
		dialog.show();
	}

	public boolean isShowing() {
		return dialog.isShowing();
	}

	/**
	 * 文字弹框
	 * 
	 */
	private class TextDialog extends ConfirmDialog {

		private TextView messageView;

		/**
		 * 构造函数
		 * 
		 * @param context
		 * @param layoutId
		 */
		public TextDialog(Context context, int layoutId) {
			super(context);
			LayoutInflater inflater = getInflater();
			View contentView = inflater.inflate(layoutId, null);
			messageView = (TextView) contentView.findViewById(R.id.message);
			// The content view is installed through ConfirmDialog with null params, and
			// messageView has already been found, so setMessage works right after construction.
			setContentView(contentView, null);
		}

		@Override
		protected void setContentView(View contentView, ViewGroup.LayoutParams params) {
			super.setContentView(contentView, params);
		}

		/**
		 * This is called only through the builder's setMessage, and it may run either before or
		 * after the dialog is shown.
		 */
		public void setMessage(CharSequence message, int gravity) {
			messageView.setGravity(gravity);
			messageView.setText(message);
		}

	}
}
