/*
 * Builds the on-screen bubble for a chat message as a tree of plain views, and keeps one shared
 * console instance. makeView lays out a horizontal row split 20/80 by weight, puts a themed column
 * of controls into the wide side, and adds a timestamp line beneath it. Each input control keeps
 * its Element in its tag and writes user changes straight back into that element's value or
 * selected arrays, so the Message object itself holds the answers. The confirm control then marks
 * the message as sent and passes it to sendMessage. Colors and drawables come from the theme's
 * Message styleable attributes.
 */
package ua.renlalix.example;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import ua.renlalix.console.Console;
import ua.renlalix.console.ConsoleUtils;
import ua.renlalix.console.Element;
import ua.renlalix.console.Message;
import ua.renlalix.console.R;
import ua.renlalix.console.ValueList;

public class ConsoleSingleton extends Console {

	/**
	 * Volatile, so a thread that sees a non-null reference also sees a fully constructed object.
	 * The double-checked locking in getInstance relies on this.
	 */
	private static volatile ConsoleSingleton consoleSingleton = null;

	/**
	 * Private, so getInstance is the only way to obtain an instance.
	 */
	private ConsoleSingleton() {
	}

	public static ConsoleSingleton getInstance() {
		// The first check skips the lock once the instance exists. The second check, inside the
		// lock, stops two threads that both saw null from each creating an instance.
		if (consoleSingleton == null) {
			synchronized (ConsoleSingleton.class) {
				if (consoleSingleton == null)
					consoleSingleton = new ConsoleSingleton();
			}
		}
		return consoleSingleton;
	}

	@Override
	public View makeView(final Context context, final Message message) {
		// Client bubbles sit on the right and take the message_server_*_right backgrounds; server
		// bubbles sit on the left and take the message_client_*_left ones.
		TypedArray typedArray = context.getTheme().obtainStyledAttributes(R.styleable.Message);
		// The outer column holds the row with the bubble, then the time line added at the end. Its
		// 10 dp side margins and 20 dp bottom margin separate it from the next message.
		LinearLayout view = new LinearLayout(context);
		LinearLayout.LayoutParams viewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		viewParams.leftMargin = ConsoleUtils.dpToPx(10);
		viewParams.rightMargin = ConsoleUtils.dpToPx(10);
		viewParams.bottomMargin = ConsoleUtils.dpToPx(20);
		view.setLayoutParams(viewParams);
		view.setOrientation(LinearLayout.VERTICAL);

		LinearLayout content = new LinearLayout(context);
		LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		content.setLayoutParams(contentParams);
		content.setOrientation(LinearLayout.HORIZONTAL);
		// A weight sum of 1 makes the two side columns' weights read as fractions of the row
		// width.
		content.setWeightSum(1f);

		float leftWeight = 0;
		float rightWeight = 0;
		// Example: a CLIENT message gets left 0.2 and right 0.8, so its bubble sits in the right
		// 80% with an empty 20% gutter on the left; SERVER mirrors this. A type matching neither
		// case leaves both weights at 0.
		switch (message.getType()) {
			case CLIENT: {
				leftWeight = 0.2f;
				rightWeight = 0.8f;
				break;
			}
			case SERVER: {
				leftWeight = 0.8f;
				rightWeight = 0.2f;
				break;
			}
		}

		LinearLayout left = new LinearLayout(context);
		// A width of 0 together with a weight lets the weight alone decide the column width.
		LinearLayout.LayoutParams leftParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
		leftParams.weight = leftWeight;
		left.setLayoutParams(leftParams);
		left.setOrientation(LinearLayout.VERTICAL);

		LinearLayout right = new LinearLayout(context);
		LinearLayout.LayoutParams rightParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
		rightParams.weight = rightWeight;
		right.setLayoutParams(rightParams);
		right.setOrientation(LinearLayout.VERTICAL);

		// gravity is reused for the time label so it lines up with the bubble's side. resId stays
		// 0 when no case matches, for example an UPDATE whose status is neither OKAY nor ERROR,
		// and setBackgroundResource with 0 sets no background.
		int gravity = 0;
		int resId = 0;
		switch (message.getType()) {
			case CLIENT: {
				gravity = Gravity.RIGHT;
				// CREATE, and UPDATE with OKAY, share the head background. Only an ERROR status
				// switches to the error background.
				switch (message.getState()) {
					case CREATE: {
						resId = typedArray.getResourceId(R.styleable.Message_message_server_head_right, 0);
						break;
					}
					case UPDATE: {
						switch (message.getStatus()) {
							case OKAY: {
								resId = typedArray.getResourceId(R.styleable.Message_message_server_head_right, 0);
								break;
							}
							case ERROR: {
								resId = typedArray.getResourceId(R.styleable.Message_message_server_error_right, 0);
								break;
							}
						}
						break;
					}
				}
				break;
			}
			case SERVER: {
				gravity = Gravity.LEFT;
				switch (message.getState()) {
					case CREATE: {
						resId = typedArray.getResourceId(R.styleable.Message_message_client_head_left, 0);
						break;
					}
					case UPDATE: {
						switch (message.getStatus()) {
							case OKAY: {
								resId = typedArray.getResourceId(R.styleable.Message_message_client_head_left, 0);
								break;
							}
							case ERROR: {
								resId = typedArray.getResourceId(R.styleable.Message_message_client_error_left, 0);
								break;
							}
						}
						break;
					}
				}
				break;
			}
		}

		// This is the bubble itself: it wraps its content and sits on the side given by gravity
		// inside its column.
		LinearLayout elements = new LinearLayout(context);
		LinearLayout.LayoutParams elementParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		elementParams.gravity = gravity;
		elements.setLayoutParams(elementParams);
		elements.setOrientation(LinearLayout.VERTICAL);
		elements.setBackgroundResource(resId);

		// The error line comes first in the bubble, colored with the theme's error color.
		if (message.getState() != null && message.getStatus() == Message.Status.ERROR) {
			TextView textView = new TextView(context);
			textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			textView.setText(message.getError());
			textView.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf"));
			textView.setTextColor(context.getResources().getColor(typedArray.getResourceId(R.styleable.Message_error_color, 0)));
			elements.addView(textView);
		}
		for (int index = 0; index < message.getElements().size(); index++) {
			// Every type except EDIT shows its title as a label above the control; an EDIT title
			// becomes the input hint instead. Only the first title entry is used.
			if (message.getElements().get(index).getTitle() != null && message.getElements().get(index).getType() != Element.Type.EDIT) {
				TextView textView = new TextView(context);
				LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				// The first element's title gets no top margin so it sits flush with the bubble edge; later
				// titles get 12 dp on both sides.
				if (index > 0)
					textParams.topMargin = ConsoleUtils.dpToPx(12);
				textParams.bottomMargin = ConsoleUtils.dpToPx(12);
				textView.setLayoutParams(textParams);
				textView.setText(message.getElements().get(index).getTitle()[0]);
				// Linkify makes web URLs, e-mail addresses and phone numbers in the label
				// tappable.
				Linkify.addLinks(textView, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
				textView.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf"));
				textView.setTextColor(context.getResources().getColor(typedArray.getResourceId(R.styleable.Message_text_color, 0)));
				elements.addView(textView);
			}
			switch (message.getElements().get(index).getType()) {
				case TEXT: {
					TextView textView = new TextView(context);
					LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					textView.setLayoutParams(textParams);
					// A null text array leaves the label empty. Otherwise only the first entry is
					// shown.
					if (message.getElements().get(index).getText() != null)
						textView.setText(message.getElements().get(index).getText()[0]);
					Linkify.addLinks(textView, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
					textView.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf"));
					textView.setTextColor(context.getResources().getColor(typedArray.getResourceId(R.styleable.Message_text_color, 0)));
					elements.addView(textView);
					break;
				}
				case EDIT: {
					final EditText editText = new EditText(context);
					LinearLayout.LayoutParams editParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					editText.setLayoutParams(editParams);
					editText.setSingleLine();
					// The format picks the keyboard: phone pad, digits, masked password text, or
					// plain text.
					switch (message.getElements().get(index).getFormat()) {
						case PHONE: {
							editText.setInputType(InputType.TYPE_CLASS_PHONE);
							break;
						}
						case INTEGER: {
							editText.setInputType(InputType.TYPE_CLASS_NUMBER);
							break;
						}
						case PASSWORD: {
							editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
							break;
						}
						default: {
							// Plain text, with the keyboard asked not to suggest.
							editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
							break;
						}
					}
					if (message.getElements().get(index).getTitle() != null)
						editText.setHint(message.getElements().get(index).getTitle()[0]);
					// The field's width is set in ems from the element's length, so it is sized
					// for that many characters.
					editText.setEms(message.getElements().get(index).getLength());
					editText.setTextColor(context.getResources().getColor(typedArray.getResourceId(R.styleable.Message_text_color, 0)));
					// The field starts from the first value entry, and the listener below writes
					// every edit back into that same slot.
					editText.setText(message.getElements().get(index).getValue()[0]);
					// The tag carries the Element that the listeners update; each listener reads
					// it back from the view's tag.
					editText.setTag(message.getElements().get(index));
					// Inputs are editable only while the message still awaits confirmation; views
					// built after sending show them disabled.
					editText.setEnabled(message.getConfirm());
					editText.setBackgroundResource(typedArray.getResourceId(R.styleable.Message_edit_style, 0));
					editText.addTextChangedListener(new TextWatcher() {
						@Override
						public void beforeTextChanged(CharSequence s, int start, int count, int after) {
						}

						@Override
						public void onTextChanged(CharSequence s, int start, int before, int count) {
						}

						@Override
						public void afterTextChanged(Editable s) {
							if (editText.getTag() instanceof Element) {
								Element element = (Element) editText.getTag();
								// This runs on every change, so value[0] always holds the field's
								// current text, including an empty string when the field is
								// cleared.
								element.getValue()[0] = s.toString();
							}
						}
					});
					elements.addView(editText);
					break;
				}
				case RADIO: {
					final RadioGroup radioGroup = new RadioGroup(context);
					LinearLayout.LayoutParams groupParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					radioGroup.setLayoutParams(groupParams);
					// One button is made per value entry. setId with the index lets the listener
					// map checkedId straight back to a position in selected; for example, tapping
					// the third button gives checkedId 2 and sets selected[2].
					for (int indexValue = 0; indexValue < message.getElements().get(index).getValue().length; indexValue++) {
						RadioButton radioButton = new RadioButton(context);
						LinearLayout.LayoutParams radioParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						radioButton.setLayoutParams(radioParams);
						radioButton.setId(indexValue);
						// Each button's checked state and label come from selected and text at the
						// same index, and it is enabled only while the message awaits
						// confirmation.
						radioButton.setChecked(message.getElements().get(index).getSelected()[indexValue]);
						radioButton.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf"));
						radioButton.setTextColor(context.getResources().getColor(typedArray.getResourceId(R.styleable.Message_text_color, 0)));
						radioButton.setText(message.getElements().get(index).getText()[indexValue]);
						radioButton.setButtonDrawable(typedArray.getResourceId(R.styleable.Message_radio_style, 0));
						radioButton.setEnabled(message.getConfirm());
						radioGroup.addView(radioButton);
					}
					radioGroup.setTag(message.getElements().get(index));
					radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(RadioGroup group, int checkedId) {
							if (radioGroup.getTag() instanceof Element) {
								Element element = (Element) radioGroup.getTag();
								// Every true entry is cleared before the new one is set, so after
								// each change selected holds exactly one true value.
								for (int indexSelect = 0; indexSelect < element.getSelected().length; indexSelect++) {
									if (element.getSelected()[indexSelect])
										element.getSelected()[indexSelect] = false;
								}
								element.getSelected()[checkedId] = true;
							}
						}
					});
					elements.addView(radioGroup);
					break;
				}
				case SPINNER: {
					final Spinner spinner = new Spinner(context);
					LinearLayout.LayoutParams spinnerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					spinner.setLayoutParams(spinnerParams);
					// The spinner rows come from a ValueList over the same Element. The starting
					// selection is applied only after the adapter is attached, so the index refers
					// to an existing row.
					ValueList valueList = new ValueList(context, message.getElements().get(index));
					spinner.setTag(message.getElements().get(index));
					spinner.setEnabled(message.getConfirm());
					spinner.setBackgroundResource(typedArray.getResourceId(R.styleable.Message_spinner_style, 0));
					spinner.setAdapter(valueList);
					// The first true entry in selected picks the starting row. With none true, the
					// spinner keeps its default row.
					for (int indexSelect = 0; indexSelect < message.getElements().get(index).getSelected().length; indexSelect++) {
						if (message.getElements().get(index).getSelected()[indexSelect]) {
							spinner.setSelection(indexSelect);
							break;
						}
					}
					spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
							if (spinner.getTag() instanceof Element) {
								Element element = (Element) spinner.getTag();
								// Only the first true entry is cleared before position is set,
								// which keeps a single true entry as long as selected held at most
								// one beforehand.
								for (int indexSelect = 0; indexSelect < element.getSelected().length; indexSelect++) {
									if (element.getSelected()[indexSelect]) {
										element.getSelected()[indexSelect] = false;
										break;
									}
								}
								element.getSelected()[position] = true;
							}
						}

						@Override
						public void onNothingSelected(AdapterView<?> parent) {
						}
					});
					elements.addView(spinner);
					break;
				}
				case CHECK: {
					// Unlike RADIO, each value gets its own independent CheckBox added straight to
					// the bubble, and each box's id is its index into selected.
					for (int indexValue = 0; indexValue < message.getElements().get(index).getValue().length; indexValue++) {
						final CheckBox checkBox = new CheckBox(context);
						LinearLayout.LayoutParams checkParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						checkBox.setLayoutParams(checkParams);
						checkBox.setId(indexValue);
						checkBox.setButtonDrawable(typedArray.getResourceId(R.styleable.Message_check_style, 0));
						checkBox.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf"));
						checkBox.setTextColor(context.getResources().getColor(typedArray.getResourceId(R.styleable.Message_text_color, 0)));
						checkBox.setText(message.getElements().get(index).getText()[indexValue]);
						checkBox.setChecked(message.getElements().get(index).getSelected()[checkBox.getId()]);
						checkBox.setEnabled(message.getConfirm());
						checkBox.setTag(message.getElements().get(index));
						checkBox.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Element element = (Element) v.getTag();
								// Each click copies the box's new checked state into selected at
								// its id, so several entries can be true at once.
								element.getSelected()[v.getId()] = ((CheckBox) v).isChecked();
							}
						});
						elements.addView(checkBox);
					}
					break;
				}
			}
		}

		// The confirm control, an arrow icon plus a label, appears only while the message awaits
		// confirmation.
		if (message.getConfirm()) {
			final LinearLayout confirm = new LinearLayout(context);

			LinearLayout.LayoutParams confirmParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			confirmParams.topMargin = ConsoleUtils.dpToPx(10);
			confirmParams.gravity = Gravity.RIGHT;
			confirm.setLayoutParams(confirmParams);
			confirm.setGravity(Gravity.CENTER);

			final ImageView arrow = new ImageView(context);
			LinearLayout.LayoutParams arrowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			arrow.setLayoutParams(arrowParams);
			arrow.setBackgroundResource(R.drawable.ic_arrow_enable);

			TextView text = new TextView(context);
			LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			textParams.setMargins(ConsoleUtils.dpToPx(5), ConsoleUtils.dpToPx(10), ConsoleUtils.dpToPx(10), ConsoleUtils.dpToPx(10));
			text.setLayoutParams(textParams);
			text.setTextColor(context.getResources().getColor(R.color.confirm));
			text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			text.setText("Далее");

			// The Message goes in the tag so the click handler works on the same object the
			// controls have been writing their answers into.
			confirm.setTag(message);
			confirm.addView(arrow);
			confirm.addView(text);

			confirm.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (v.getTag() instanceof Message) {
						Message message = (Message) v.getTag();
						// This is rechecked at click time. Confirm is set to false before
						// sendMessage, so a second tap on this view does nothing.
						if (message.getConfirm()) {
							final ProgressBar progress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
							LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
							progress.setLayoutParams(progressParams);
							progress.setIndeterminateDrawable(context.getResources().getDrawable(R.drawable.progress));
							confirm.removeView(arrow);
							// The progress bar replaces the arrow at position 0, ahead of the label.
							confirm.addView(progress, 0);
							// The message becomes an OKAY update with no error and no further
							// confirmation before sendMessage receives it. Any view later built
							// from it shows disabled controls and no confirm control.
							message.setState(Message.State.UPDATE);
							message.setStatus(Message.Status.OKAY);
							message.setError("");
							message.setConfirm(false);
							sendMessage(message);
						}
					}
				}
			});

			elements.addView(confirm);
		}

		// The bubble goes into the wide column: right for CLIENT, left for SERVER. The other
		// column stays empty as a spacer.
		switch (message.getType()) {
			case CLIENT: {
				right.addView(elements);
				break;
			}
			case SERVER: {
				left.addView(elements);
				break;
			}
		}
		// Left is added before right so the columns keep their screen order.
		content.addView(left);
		content.addView(right);

		TextView time = new TextView(context);
		LinearLayout.LayoutParams timeParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// The 20 dp inset is on the same side as the bubble, matching the gravity set below.
		switch (message.getType()) {
			case CLIENT: {
				timeParams.rightMargin = ConsoleUtils.dpToPx(20);
				break;
			}
			case SERVER: {
				timeParams.leftMargin = ConsoleUtils.dpToPx(20);
				break;
			}
		}
		timeParams.gravity = gravity;
		timeParams.topMargin = ConsoleUtils.dpToPx(3);
		time.setLayoutParams(timeParams);
		time.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Light.ttf"));
		time.setTextColor(context.getResources().getColor(typedArray.getResourceId(R.styleable.Message_time_color, 0)));
		time.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		// getTime formats the message's unix time for display.
		time.setText(ConsoleUtils.getTime(message.getUnixTime()));
		// The array is recycled only after the last attribute read above, and it must not be read
		// after this.
		typedArray.recycle();

		view.addView(content);
		view.addView(time);

		return view;
	}

	@Override
	public View makeConsole(Context context) {
		return null;
	}
}
