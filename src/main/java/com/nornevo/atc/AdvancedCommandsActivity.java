/*
 * Lists camera commands and turns a tapped entry into an SMS text that is sent to every camera the
 * user has selected. A tap copies the entry's init text, name, validation type and sub-list index
 * from the row's view tags into shared fields. Clock entries append the current time, entries with
 * a sub-list open a spinner of options, entries with a parameter tag open the parameter dialog,
 * and the rest go straight to confirmation. The parameter dialog checks input by
 * commandValidateType and appends it to command, then sendCommandToCamera asks for confirmation
 * and sends through mainApp. Each tap resets the shared fields before any dialog reads them.
 */
package com.nornevo.atc;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;

public class AdvancedCommandsActivity extends Activity {

	ListView lvAdvancedCommands;
	private EditText etPopupNewCommandName, etPopupNewCommandInit,
			etPopupEnterParams1, etPopupEnterParams2;
	private Spinner spinnerChooseCommand;
	/**
	 * One of the ATCApplication.VALIDATE_* constants, parsed from the tapped row's tag and
	 * sometimes overridden by a sub-option branch. It picks both the input filter and the
	 * save-time check in showDialogToEnterParams. It stays -1 until the first tap.
	 */
	private int commandValidateType = -1;
	/**
	 * command is the SMS text under construction: it is reset from the row tag on each tap, then
	 * replaced by a sub-option or extended with a timestamp or parameter. commandName is shown in
	 * the confirmation and gets " - option" appended. commandParam1 is the prefix written before
	 * the user's value.
	 */
	private String command, commandName, commandParam1;
	/**
	 * Index into mainApp.getListOfCommands(); -1 means the tapped entry has no sub-option list.
	 */
	private int commandIndexOfList = -1;
	/**
	 * Set only when enableErrorRestart is on, and read only by onRuntimeError.
	 */
	private PendingIntent pendingIntent;
	private ATCApplication mainApp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_advanced_commands);

		mainApp = (ATCApplication) getApplication();
		// The pendingIntent is built before the handler is registered because the handler fires
		// it. Registering sets the process-wide default handler for all threads, replacing any
		// earlier default.
		if (mainApp.enableErrorRestart) {
			// AutoRestart in case of error !
			pendingIntent = PendingIntent.getActivity(this.getApplicationContext(), 0,
					new Intent(this, LoginActivity.class),
					Intent.FLAG_ACTIVITY_NEW_TASK);
			// Now make sure to register the uncaught exception handler.
			Thread.setDefaultUncaughtExceptionHandler(onRuntimeError);
		}

		// Upper tab
		((TextView) findViewById(R.id.tvUpperTabTitle))
				.setText(getString(R.string.advanced_commands_tab_title));

		findViewById(R.id.imgUpperTabRightDeleteInfo).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent iInfo = new Intent(AdvancedCommandsActivity.this,
								InfoActivity.class);
						startActivity(iInfo);
					}
				});

		findViewById(R.id.imgUpperTabRightPlus).setVisibility(View.VISIBLE);
		// The plus button opens a dialog for adding a custom command. Both fields are required. On
		// save the entry goes through addUserCustomCommandSP, and the list is rebuilt so the new
		// entry shows at once.
		findViewById(R.id.imgUpperTabRightPlus).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						final Dialog dialog = new Dialog(AdvancedCommandsActivity.this,
								R.style.dialogTheme);
						dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
						dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
						dialog.setContentView(R.layout.popup_new_command);

						Button imgPopupNewCommandSave = (Button) dialog
								.findViewById(R.id.imgPopupNewCommandSave);
						etPopupNewCommandName = (EditText) dialog
								.findViewById(R.id.etPopupNewCommandName);
						etPopupNewCommandInit = (EditText) dialog
								.findViewById(R.id.etPopupNewCommandInit);

						imgPopupNewCommandSave
								.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										// Only truly empty text is rejected; there is no trim, so
										// a field holding just spaces passes.
										if (etPopupNewCommandName.getText().toString()
												.isEmpty()
												|| etPopupNewCommandInit.getText().toString()
														.isEmpty()) {
											Toast.makeText(
													AdvancedCommandsActivity.this,
													getString(R.string.please_fill_all_params), Toast.LENGTH_LONG).show();
										} else {
											mainApp.addUserCustomCommandSP(
													etPopupNewCommandName.getText()
															.toString(),
													etPopupNewCommandInit.getText()
															.toString());
											refreshListView();
											dialog.dismiss();
										}
									}
								});

						// Tapping the rlPopup view closes the dialog without saving.
						dialog.findViewById(R.id.rlPopup).setOnClickListener(
								new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										dialog.dismiss();
									}
								});

						dialog.show();
					}
				});

		findViewById(R.id.imgUpperTabLeftBack).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onBackPressed();
					}
				});

		lvAdvancedCommands = (ListView) findViewById(R.id.lvAdvancedCommands);
		refreshListView();

		lvAdvancedCommands.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View vCommand, int position, long id) {

				// Every row view carries its command data as tags. toString throws
				// NullPointerException if any of these tags is missing, and parseInt throws
				// NumberFormatException on non-numeric text. Reading command fresh from the tag on
				// each tap stops text appended by an earlier tap from building up.
				command = vCommand.getTag(R.id.COMMAND_INIT).toString();
				commandName = vCommand.getTag(R.id.COMMAND_NAME).toString();
				commandValidateType = Integer.parseInt(vCommand.getTag(R.id.COMMAND_VALIDATE_TYPE).toString());
				commandIndexOfList = Integer.parseInt(vCommand.getTag(R.id.COMMAND_LIST_INDEX).toString());

				Log.d("Command", "Index = " + vCommand.getTag(R.id.COMMAND_INDEX).toString());
				Log.d("Command", "Init = " + command);

				// Branches are chosen by comparing the name with localized string resources, so
				// changing one of those strings changes which branch a row takes.
				if (vCommand.getTag(R.id.COMMAND_NAME).toString().equals(getString(R.string.command_name_sync_clock))) {
					// Sync clock
					Calendar c = GregorianCalendar.getInstance();
					// Calendar.MONTH is zero-based, hence the +1. Each part is padded to two
					// digits when it has only one, e.g. month 3 becomes "03" and second 4 becomes
					// "04".
					int month = c.get(Calendar.MONTH) + 1;
					String sMonth = (String.valueOf(month).length() > 1) ? String.valueOf(month) : "0" + String.valueOf(month);
					int day = c.get(Calendar.DAY_OF_MONTH);
					String sDay = (String.valueOf(day).length() > 1) ? String.valueOf(day) : "0" + String.valueOf(day);
					int hour = c.get(Calendar.HOUR_OF_DAY);
					String sHour = (String.valueOf(hour).length() > 1) ? String.valueOf(hour) : "0" + String.valueOf(hour);
					int minute = c.get(Calendar.MINUTE);
					String sMinute = (String.valueOf(minute).length() > 1) ? String.valueOf(minute) : "0" + String.valueOf(minute);
					int second = c.get(Calendar.SECOND);
					String sSecond = (String.valueOf(second).length() > 1) ? String.valueOf(second) : "0" + String.valueOf(second);

					// Appends '#'-separated fields, each ending in '#'. On 5 March at 09:07:04
					// this appends the year followed by "#03#05#09#07#04#".
					command += String.valueOf(c.get(Calendar.YEAR)) + "#" + sMonth + "#" + sDay + "#" + sHour + "#" + sMinute + "#" + sSecond + "#";
					sendCommandToCamera(command, commandName);
					Log.d("COMMAND", command);

				} else if (vCommand.getTag(R.id.COMMAND_NAME).toString()
						.equals(getString(R.string.command_name_change_date_time))) {
					// Change Date and Time
					Calendar c = GregorianCalendar.getInstance();
					String iHour = String.valueOf(c.get(Calendar.HOUR_OF_DAY));
					String iMinute = String.valueOf(c.get(Calendar.MINUTE));

					// Appends HH:MM and a closing '#', e.g. 9:07 becomes "09:07#".
					command += ((iHour.length() == 1) ? "0" + iHour : iHour) + ":" +
							((iMinute.length() == 1) ? "0" + iMinute : iMinute) + "#";
					sendCommandToCamera(command, commandName);
					Log.d("COMMAND", command);

				} else if (vCommand.getTag(R.id.COMMAND_NAME).toString()
						.equals(getString(R.string.command_name_set_clock))) {
					// Set Clock
					Calendar c = GregorianCalendar.getInstance();
					int month = c.get(Calendar.MONTH) + 1;
					String sMonth = (String.valueOf(month).length() > 1) ? String.valueOf(month) : "0" + String.valueOf(month);
					int day = c.get(Calendar.DAY_OF_MONTH);
					String sDay = (String.valueOf(day).length() > 1) ? String.valueOf(day) : "0" + String.valueOf(day);
					int hour = c.get(Calendar.HOUR_OF_DAY);
					String sHour = (String.valueOf(hour).length() > 1) ? String.valueOf(hour) : "0" + String.valueOf(hour);
					int minute = c.get(Calendar.MINUTE);
					String sMinute = (String.valueOf(minute).length() > 1) ? String.valueOf(minute) : "0" + String.valueOf(minute);
					int second = c.get(Calendar.SECOND);
					String sSecond = (String.valueOf(second).length() > 1) ? String.valueOf(second) : "0" + String.valueOf(second);

					// Same fields as the sync branch but joined with no separators and one closing
					// '#'. On 5 March at 09:07:04 this appends the year followed by "0305090704#".
					command += String.valueOf(c.get(Calendar.YEAR)) + sMonth + sDay + sHour + sMinute + sSecond + "#";

					sendCommandToCamera(command, commandName);
					Log.d("COMMAND", command);
				} else if (vCommand.getTag(R.id.COMMAND_NAME).toString()
						.equals(getString(R.string.command_name_change_date_time))) {
					// Change Date and Time
					Calendar c = GregorianCalendar.getInstance();
					String iHour = String.valueOf(c.get(Calendar.HOUR_OF_DAY));
					String iMinute = String.valueOf(c.get(Calendar.MINUTE));

					command += ((iHour.length() == 1) ? "0" + iHour : iHour) +
							((iMinute.length() == 1) ? "0" + iMinute : iMinute);
					sendCommandToCamera(command, commandName);
					Log.d("COMMAND", command);

				} else if (commandIndexOfList != -1) {
					// Long list of commands insert in spinner box (Pop-up window)
					final Dialog dialog = new Dialog(AdvancedCommandsActivity.this,
							R.style.dialogTheme);
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
					dialog.setContentView(R.layout.popup_choose_command_list);

					spinnerChooseCommand = (Spinner) dialog
							.findViewById(R.id.spinnerChooseCommand);
					// Each row of the chosen sub-list is a String array: column 0 is the label
					// shown in the spinner, and column 1 is the command text that replaces command
					// when that option is confirmed.
					List<String> list = new ArrayList<>();
					for (int i = 0; i < mainApp.getListOfCommands()
							.get(commandIndexOfList).length; i++) {
						list.add(mainApp.getListOfCommands().get(commandIndexOfList)[i][0]);
					}
					ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(
							AdvancedCommandsActivity.this,
							android.R.layout.simple_spinner_item, list);
					dataAdapter
							.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					spinnerChooseCommand.setAdapter(dataAdapter);

					dialog.findViewById(R.id.imgPopupChooseCommandSave)
							.setOnClickListener(
									new View.OnClickListener() {
										@Override
										public void onClick(View v) {

											// Only applies to the send-mode entry when the chosen
											// option is daily or instant and the stored user app
											// code is one of the three listed. Instant asks for a
											// count (VALIDATE_NUMBERS_0_99, prefix "EI"). Daily asks for a
											// time (VALIDATE_NUMBERS_HOURS_MINUTES_2_LETTERS_MAX, prefix "ED").
											if (commandName.equals(getString(R.string.command_name_send_mode)) &&
													(mainApp.getListOfCommands().get(commandIndexOfList)
															[spinnerChooseCommand.getSelectedItemPosition()][0].equals(getString(R.string.command_name_send_daily)) ||
															mainApp.getListOfCommands().get(commandIndexOfList)
																	[spinnerChooseCommand.getSelectedItemPosition()][0].equals(getString(R.string.command_name_send_instant))) &&
													(mainApp.getUserAppCodeFromSP().equals("atc19764") ||
															mainApp.getUserAppCodeFromSP().equals("atc15783") ||
															mainApp.getUserAppCodeFromSP().equals("atc17432"))) {
												// Within the send-mode branch, instant asks for a
												// count and anything else (daily) asks for a time.
												// Both replace command with the option's column 1
												// and append the option label to commandName.
												if (mainApp.getListOfCommands().get(commandIndexOfList)
														[spinnerChooseCommand.getSelectedItemPosition()][0].equals(getString(R.string.command_name_send_instant))) {
													commandName += " - " +
															mainApp.getListOfCommands().get(commandIndexOfList)
																	[spinnerChooseCommand.getSelectedItemPosition()][0];
													command = mainApp.getListOfCommands().get(commandIndexOfList)
															[spinnerChooseCommand.getSelectedItemPosition()][1];
													dialog.dismiss();
													// Enter max number of pictures parameter
													vCommand.setTag(R.id.COMMAND_PARAM_1_NAME, getString(R.string.command_max_numbers_of_sending_pic_every_day));
													// The tags written here are read back by
													// showDialogToEnterParams for the hint and prefix. A
													// count of "5" is appended as "EI#5#", with no
													// padding under VALIDATE_NUMBERS_0_99.
													vCommand.setTag(R.id.COMMAND_PARAM_1, "EI");
													commandValidateType = ATCApplication.VALIDATE_NUMBERS_0_99;
													showDialogToEnterParams(vCommand);
												} else {
													commandName += " - " +
															mainApp.getListOfCommands().get(commandIndexOfList)
																	[spinnerChooseCommand.getSelectedItemPosition()][0];
													command = mainApp.getListOfCommands().get(commandIndexOfList)
															[spinnerChooseCommand.getSelectedItemPosition()][1];
													dialog.dismiss();
													// Enter time parameter
													vCommand.setTag(R.id.COMMAND_PARAM_1_NAME, getString(R.string.command_enter_24_hours_clock_with_dots));
													// A time of "08:30" is appended as "ED#08:30#".
													vCommand.setTag(R.id.COMMAND_PARAM_1, "ED");
													commandValidateType = ATCApplication.VALIDATE_NUMBERS_HOURS_MINUTES_2_LETTERS_MAX;
													showDialogToEnterParams(vCommand);
												}
											} else if (commandName.equals(getString(R.string.command_name_change_work_hours)) &&
													mainApp.getListOfCommands().get(commandIndexOfList)
															[spinnerChooseCommand.getSelectedItemPosition()][0].equals(getString(R.string.command_on)) &&
													(mainApp.getUserAppCodeFromSP().equals("atc19764") ||
															mainApp.getUserAppCodeFromSP().equals("atc15783") ||
															mainApp.getUserAppCodeFromSP().equals("atc17432"))) {
												// Change work hours with the "on" option and one of
												// the same three codes asks for start and end times.
												// With HON as prefix, "08:00" and "17:30" are
												// appended as "HON#08:00-17:30#".
												commandName += " - " +
														mainApp.getListOfCommands().get(commandIndexOfList)
																[spinnerChooseCommand.getSelectedItemPosition()][0];
												command = mainApp.getListOfCommands().get(commandIndexOfList)
														[spinnerChooseCommand.getSelectedItemPosition()][1];
												dialog.dismiss();
												// Enter start and end time parameters
												vCommand.setTag(R.id.COMMAND_PARAM_1_NAME, getString(R.string.command_start_time));
												vCommand.setTag(R.id.COMMAND_PARAM_1, "HON");
												commandValidateType = ATCApplication.VALIDATE_START_TIME_AND_END_TIME;
												showDialogToEnterParams(vCommand);
											} else if (commandName.equals(getString(R.string.command_name_send_mode)) &&
													(mainApp.getListOfCommands().get(commandIndexOfList)
															[spinnerChooseCommand.getSelectedItemPosition()][0].equals(getString(R.string.command_name_send_mode_instant)) ||
															mainApp.getListOfCommands().get(commandIndexOfList)
																	[spinnerChooseCommand.getSelectedItemPosition()][0].equals(getString(R.string.command_name_send_instant))) &&
													(mainApp.getUserAppCodeFromSP().equals("atc39158") ||
															mainApp.getUserAppCodeFromSP().equals("atc32746") ||
															mainApp.getUserAppCodeFromSP().equals("atc31729"))) {
												// For the second set of three codes, instant send
												// uses an empty prefix, so only the padded count and
												// '#' are appended: "7" becomes "07#".
												commandName += " - " +
														mainApp.getListOfCommands().get(commandIndexOfList)
																[spinnerChooseCommand.getSelectedItemPosition()][0];
												command = mainApp.getListOfCommands().get(commandIndexOfList)
														[spinnerChooseCommand.getSelectedItemPosition()][1];
												dialog.dismiss();
												// Enter parameters
												vCommand.setTag(R.id.COMMAND_PARAM_1_NAME, getString(R.string.command_max_numbers_of_sending_pic_every_day));
												vCommand.setTag(R.id.COMMAND_PARAM_1, "");
												commandValidateType = ATCApplication.VALIDATE_NUMBERS_0_99_ADD_ZERO_BEFORE_IF_1_NUMBER;
												showDialogToEnterParams(vCommand);
											} else if (commandName.equals(getString(R.string.command_name_send_mode)) &&
													mainApp.getListOfCommands().get(commandIndexOfList)[spinnerChooseCommand.getSelectedItemPosition()][0].equals(getString(R.string.command_name_send_daily)) &&
													(mainApp.getUserAppCodeFromSP().equals("atc39158") ||
															mainApp.getUserAppCodeFromSP().equals("atc32746") ||
															mainApp.getUserAppCodeFromSP().equals("atc31729"))) {
												// Daily send for the second set of codes appends
												// only the time, e.g. "08:30#".
												commandName += " - " +
														mainApp.getListOfCommands().get(commandIndexOfList)[spinnerChooseCommand.getSelectedItemPosition()][0];
												command = mainApp.getListOfCommands().get(commandIndexOfList)[spinnerChooseCommand.getSelectedItemPosition()][1];
												dialog.dismiss();
												// Enter time parameter
												vCommand.setTag(R.id.COMMAND_PARAM_1_NAME, getString(R.string.command_enter_24_hours_clock_with_dots));
												vCommand.setTag(R.id.COMMAND_PARAM_1, "");
												commandValidateType = ATCApplication.VALIDATE_NUMBERS_HOURS_MINUTES_2_LETTERS_MAX;
												showDialogToEnterParams(vCommand);
											} else if (commandName.equals(getString(R.string.command_name_retrieve_picture_max)) &&
													mainApp.getListOfCommands().get(commandIndexOfList)
															[spinnerChooseCommand.getSelectedItemPosition()][0].equals(getString(R.string.command_name_send_manual)) &&
													(mainApp.getUserAppCodeFromSP().equals("atc79243") ||
															mainApp.getUserAppCodeFromSP().equals("atc71649") ||
															mainApp.getUserAppCodeFromSP().equals("atc72437"))) {
												// Get max pictures
												commandName += " - " +
														mainApp.getListOfCommands().get(commandIndexOfList)
																[spinnerChooseCommand.getSelectedItemPosition()][0];
												// Manual retrieve for the third set of codes accepts
												// 0 to 100, padded to two digits: "5" is appended as
												// "05#" and "100" as "100#".
												command = mainApp.getListOfCommands().get(commandIndexOfList)
														[spinnerChooseCommand.getSelectedItemPosition()][1];
												dialog.dismiss();
												// Enter parameters
												vCommand.setTag(R.id.COMMAND_PARAM_1_NAME, getString(R.string.command_max_numbers_of_sending_pic_every_day));
												vCommand.setTag(R.id.COMMAND_PARAM_1, "");
												commandValidateType = ATCApplication.VALIDATE_NUMBERS_0_100_ADD_ZERO_BEFORE_IF_1_NUMBER;
												showDialogToEnterParams(vCommand);
											} else {
												// Any other option needs no parameter, so its column
												// 1 text goes straight to the confirmation dialog.
												commandName += " - " +
														mainApp.getListOfCommands().get(commandIndexOfList)
																[spinnerChooseCommand.getSelectedItemPosition()][0];
												command = mainApp.getListOfCommands().get(commandIndexOfList)
														[spinnerChooseCommand.getSelectedItemPosition()][1];
												sendCommandToCamera(command, commandName);
												dialog.dismiss();
											}
										}
									});
					dialog.show();
				} else {

					// For a plain entry, a non-null COMMAND_PARAM_1 tag marks a command that needs
					// user input before sending.
					if (vCommand.getTag(R.id.COMMAND_PARAM_1) != null) {
						showDialogToEnterParams(vCommand);
					} else {
						sendCommandToCamera(command, commandName);
					}
				}
			}
		});
	}

	/**
	 * Shows a popup window where the user enters the command parameters,
	 * validates them and then asks to send the command to the cam/s
	 * 
	 * @param vCommand
	 */
	private void showDialogToEnterParams(View vCommand) {

		// Enter parameters
		commandParam1 = vCommand.getTag(R.id.COMMAND_PARAM_1).toString();
		// commandParam1 is read from the tag before the dialog is built. Every caller either sets
		// COMMAND_PARAM_1 first or checks it for null, so toString does not throw here.
		final Dialog dialog = new Dialog(AdvancedCommandsActivity.this,
				R.style.dialogTheme);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
		dialog.setContentView(R.layout.popup_enter_parameters);
		// Resizing for the soft keyboard keeps the input fields and save button in view while
		// typing.
		dialog.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		etPopupEnterParams1 = (EditText) dialog
				.findViewById(R.id.etPopupEnterParams1);
		etPopupEnterParams2 = (EditText) dialog
				.findViewById(R.id.etPopupEnterParams2);
		etPopupEnterParams1.setHint(vCommand
				.getTag(R.id.COMMAND_PARAM_1_NAME).toString());

		// etPopupEnterParams1 validation setting
		InputFilter[] filterArray = new InputFilter[1];
		// The filters only cap length and pick the keyboard; ranges and formats are checked on
		// save. A type with no case here leaves the field unrestricted, and the save check accepts
		// any non-empty text for it.
		switch (commandValidateType) {
		case ATCApplication.VALIDATE_NUMBERS_0_99:
		case ATCApplication.VALIDATE_NUMBERS_0_99_ADD_ZERO_BEFORE_IF_1_NUMBER: // etPopupEnterParams1 - 00-99
			// Two characters is enough for 0 to 99.
			filterArray[0] = new InputFilter.LengthFilter(2);
			etPopupEnterParams1.setFilters(filterArray);
			etPopupEnterParams1.setInputType(InputType.TYPE_CLASS_NUMBER);
			break;
		case ATCApplication.VALIDATE_NUMBERS_0_5:
		case ATCApplication.VALIDATE_NUMBERS_1_6:
			// etPopupEnterParams1 - single digit
			filterArray[0] = new InputFilter.LengthFilter(1);
			etPopupEnterParams1.setFilters(filterArray);
			etPopupEnterParams1.setInputType(InputType.TYPE_CLASS_NUMBER);
			break;
		case ATCApplication.VALIDATE_LETTERS_4_NUMBERS:
			// etPopupEnterParams1 - 4 digits
			filterArray[0] = new InputFilter.LengthFilter(4);
			etPopupEnterParams1.setFilters(filterArray);
			etPopupEnterParams1.setInputType(InputType.TYPE_CLASS_NUMBER);
			break;
		case ATCApplication.VALIDATE_NUMBERS_0_100_ADD_ZERO_BEFORE_IF_1_NUMBER:
			// etPopupEnterParams1 - 0-100
			filterArray[0] = new InputFilter.LengthFilter(3);
			etPopupEnterParams1.setFilters(filterArray);
			etPopupEnterParams1.setInputType(InputType.TYPE_CLASS_NUMBER);
			break;
		case ATCApplication.VALIDATE_START_TIME_AND_END_TIME: // etPopupEnterParams1 - 13:01-15:43
			// Only VALIDATE_START_TIME_AND_END_TIME uses the second field, for the end time.
			etPopupEnterParams2.setVisibility(View.VISIBLE);
			etPopupEnterParams2.setHint(getString(R.string.command_end_time));
			// Five characters is exactly "HH:MM". The same filter array is given to both fields.
			filterArray[0] = new InputFilter.LengthFilter(5);
			etPopupEnterParams1.setFilters(filterArray);
			etPopupEnterParams1.setInputType(InputType.TYPE_CLASS_DATETIME);
			etPopupEnterParams2.setFilters(filterArray);
			etPopupEnterParams2.setInputType(InputType.TYPE_CLASS_DATETIME);
			break;
		case ATCApplication.VALIDATE_NUMBERS_HOURS_MINUTES_2_LETTERS_MAX: // etPopupEnterParams1 - HH:MM
			filterArray[0] = new InputFilter.LengthFilter(5);
			etPopupEnterParams1.setFilters(filterArray);
			etPopupEnterParams1.setInputType(InputType.TYPE_CLASS_DATETIME);
			break;
		}

		dialog.findViewById(R.id.imgPopupEnterParamsSave).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							Log.d("Command", "Param 1 = " + commandParam1);
							String userParamValue = etPopupEnterParams1.getText().toString();
							String userParamValue2 = etPopupEnterParams2.getText().toString();
							// An empty first field is rejected for every type. The second field is
							// checked only for VALIDATE_START_TIME_AND_END_TIME.
							if (userParamValue.equals("")) {
								Toast.makeText(AdvancedCommandsActivity.this,
										getString(R.string.command_fill_parameter),
										Toast.LENGTH_LONG).show();
								return;
							}

							// Check validation of user's selected parameter
							switch (commandValidateType) {
							case ATCApplication.VALIDATE_NUMBERS_0_99:
								// isNumber runs first so that parseInt cannot throw. The range
								// then rejects inputs such as "-5" that parse but are negative.
								if (isNumber(userParamValue)
										&& Integer.parseInt(userParamValue) >= 0
										&& Integer.parseInt(userParamValue) <= 99) {
								} else {
									Toast.makeText(
											AdvancedCommandsActivity.this,
											getString(R.string.command_fix_parameter),
											Toast.LENGTH_LONG).show();
									return;
								}
								break;
							case ATCApplication.VALIDATE_NUMBERS_0_99_ADD_ZERO_BEFORE_IF_1_NUMBER:
								// This type pads a single digit, so "7" is sent as "07".
								// VALIDATE_NUMBERS_0_99 accepts the same range but sends the
								// value unpadded.
								if (isNumber(userParamValue)
										&& Integer.parseInt(userParamValue) >= 0
										&& Integer.parseInt(userParamValue) <= 99) {
									if (userParamValue.length() == 1)
										userParamValue = "0" + userParamValue;
								} else {
									Toast.makeText(
											AdvancedCommandsActivity.this,
											getString(R.string.command_fix_parameter),
											Toast.LENGTH_LONG).show();
									return;
								}
								break;
							case ATCApplication.VALIDATE_LETTERS_4_NUMBERS:
								// Exactly four digits are required. Leading zeros are kept as
								// typed, e.g. "0042" is sent as "0042".
								if (userParamValue.length() == 4
										&& isNumber(userParamValue)) {
								} else {
									Toast.makeText(
											AdvancedCommandsActivity.this,
											getString(R.string.command_fix_parameter),
											Toast.LENGTH_LONG).show();
									return;
								}
								break;
							case ATCApplication.VALIDATE_NUMBERS_1_6:
								// A single digit from 1 to 6; "0" and "7" are rejected.
								if (userParamValue.length() == 1
										&& isNumber(userParamValue)
										&& Integer.parseInt(userParamValue) >= 1
										&& Integer.parseInt(userParamValue) <= 6) {
								} else {
									Toast.makeText(
											AdvancedCommandsActivity.this,
											getString(R.string.command_fix_parameter),
											Toast.LENGTH_LONG).show();
									return;
								}
								break;
							case ATCApplication.VALIDATE_NUMBERS_0_5:
								// A single digit from 0 to 5.
								if (userParamValue.length() == 1
										&& isNumber(userParamValue)
										&& Integer.parseInt(userParamValue) >= 0
										&& Integer.parseInt(userParamValue) <= 5) {
								} else {
									Toast.makeText(
											AdvancedCommandsActivity.this,
											getString(R.string.command_fix_parameter),
											Toast.LENGTH_LONG).show();
									return;
								}
								break;
							case ATCApplication.VALIDATE_NUMBERS_0_100_ADD_ZERO_BEFORE_IF_1_NUMBER:
								// "100" passes since the upper bound is inclusive, and a single
								// digit is padded to two.
								if (isNumber(userParamValue)
										&& Integer.parseInt(userParamValue) >= 0
										&& Integer.parseInt(userParamValue) <= 100) {
									if (userParamValue.length() == 1)
										userParamValue = "0" + userParamValue;
								} else {
									Toast.makeText(
											AdvancedCommandsActivity.this,
											getString(R.string.command_fix_parameter),
											Toast.LENGTH_LONG).show();
									return;
								}
								break;
							case ATCApplication.VALIDATE_START_TIME_AND_END_TIME:
								if (userParamValue2.equals("")) {
									Toast.makeText(
											AdvancedCommandsActivity.this,
											getString(R.string.command_fill_parameter),
											Toast.LENGTH_LONG).show();
									return;
								}
								// Both times must be exactly five characters and pass
								// Time24HoursValidator. They are then joined with '-', e.g.
								// "08:00" and "17:30" give "08:00-17:30".
								if (userParamValue.length() == 5
										&& Time24HoursValidator(userParamValue)
										&& userParamValue2.length() == 5
										&& Time24HoursValidator(userParamValue2)) {
									if (userParamValue.length() == 1)
										userParamValue = "0" + userParamValue;
									if (userParamValue2.length() == 1)
										userParamValue2 = "0" + userParamValue2;
									userParamValue += "-" + userParamValue2;
								} else {
									Toast.makeText(
											AdvancedCommandsActivity.this,
											getString(R.string.command_fix_parameter),
											Toast.LENGTH_LONG).show();
									return;
								}
								break;
							case ATCApplication.VALIDATE_NUMBERS_HOURS_MINUTES_2_LETTERS_MAX:
								if (userParamValue.length() == 5
										&& Time24HoursValidator(userParamValue)) {
									if (userParamValue.length() == 1)
										userParamValue = "0" + userParamValue;
								} else {
									Toast.makeText(
											AdvancedCommandsActivity.this,
											getString(R.string.command_fix_parameter),
											Toast.LENGTH_LONG).show();
									return;
								}
								break;
							}

							// Build the parameters
							if (!commandParam1.equals("")) {
								command += commandParam1 + "#" + userParamValue
										+ "#";
							} else {
								command += userParamValue + "#";
							}
						} catch (Exception ex) {
						}

						// At end of operation send it to cams
						sendCommandToCamera(command, commandName);
						dialog.dismiss();
					}
				});

		dialog.findViewById(R.id.rlPopup).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});

		dialog.show();

	}

	/**
	 * Requires the hour part before the first ':' to be exactly two characters, so "8:30" is
	 * rejected even though the pattern allows one digit. For example "08:30" and "23:59" pass,
	 * while "24:00" and "12:60" fail. A string with no ':' splits to itself, and its length
	 * decides whether the pattern is tried at all.
	 */
	public boolean Time24HoursValidator(String timeStr) {
		try {
			if (timeStr.split(":")[0].length() == 2) {
				String TIME24HOURS_PATTERN = "([01]?[0-9]|2[0-3]):[0-5][0-9]";
				Pattern pattern = Pattern.compile(TIME24HOURS_PATTERN);
				Matcher matcher = pattern.matcher(timeStr);
				return matcher.matches();
			} else
				return false;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	/**
	 * Check if string is a number or not
	 * 
	 * @param s
	 * @return true if it is a number !
	 */
	private boolean isNumber(String s) {
		try {
			// Integer.parseInt accepts a leading sign, so "+5" and "-5" count as numbers. Text
			// beyond the int range, or with spaces, returns false.
			Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return false;
		}
		return true;
	}

	/**
	 * This function show confirmation popup window if user want to send this
	 * command to the cam/s
	 * 
	 * @param command
	 * @param commandName
	 */
	private void sendCommandToCamera(final String command,
			final String commandName) {
		// The confirmation dialog names the command. Nothing is sent unless OK is pressed, and
		// Cancel only closes the dialog.
		final Dialog dialog = new Dialog(AdvancedCommandsActivity.this,
				R.style.dialogTheme);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
		dialog.setContentView(R.layout.popup_confirmation);
		((TextView) dialog.findViewById(R.id.tvPopupConfirmation))
				.setText(getString(R.string.popup_confirmation_send_command) +
						" '" + commandName + "'");
		dialog.findViewById(R.id.imgPopupConfirmationOK).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// isSent becomes true once any camera's phone number is read and
						// sendSMSMessage is called. A JSONException for one camera shows an error
						// toast and the loop goes on to the rest. With no selected cameras the
						// loop does not run and the not-sent toast appears.
						boolean isSent = false;
						for (int i = 0; i < mainApp.getUserSelectedCameras()
								.size(); i++) {
							try {
								// Looks up each selected camera id and reads its CAMERA_PHONE
								// value as the SMS destination for the same command text.
								mainApp.sendSMSMessage(mainApp.getUserCameraByCameraId(
										mainApp.getUserSelectedCameras().get(i))
										.getString("CAMERA_PHONE"), command);
								isSent = true;
							} catch (JSONException e) {
								e.printStackTrace();
								Toast.makeText(AdvancedCommandsActivity.this,
										getString(R.string.error),
										Toast.LENGTH_LONG).show();
							}
						}
						if (isSent)
							Toast.makeText(
									AdvancedCommandsActivity.this,
									getString(R.string.command_sent_successfully),
									Toast.LENGTH_LONG).show();
						else
							Toast.makeText(AdvancedCommandsActivity.this,
									getString(R.string.command_not_sent),
									Toast.LENGTH_LONG).show();

						Log.d("COMMAND", command);
						dialog.dismiss();
					}
				});

		dialog.findViewById(R.id.imgPopupConfirmationCancel)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});

		dialog.show();
	}

	/**
	 * Fills the list view with the application commands.
	 */
	private void refreshListView() {

		// Builds a new adapter from getAppCommands() on each call. It runs on create, after a
		// custom command is added and on every resume, so the list reflects the latest stored
		// commands.
		lvAdvancedCommands = (ListView) findViewById(R.id.lvAdvancedCommands);
		CLV_Advanced_Commands adapterCommands = new CLV_Advanced_Commands(
				AdvancedCommandsActivity.this, mainApp.getAppCommands());
		try {
			// get(0) throws on an empty command list, so the log call is wrapped in try and the
			// refresh still sets the adapter.
			Log.i("AdvancedCommands",
					("mainApp.getAppCommands().size() = " + mainApp.getAppCommands()
							.size() + " --- mainApp.getAppCommands().get(0) = " + mainApp
							.getAppCommands().get(0)));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		lvAdvancedCommands.setDivider(getResources().getDrawable(
				R.drawable.transparent_drawable));
		// The transparent drawable with a height of 3 px acts as spacing between rows.
		lvAdvancedCommands.setDividerHeight(3);
		lvAdvancedCommands.setAdapter(adapterCommands);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.i("AdvancedCommands", "onResume");
		// onCreate already fills the list, so on first start it is built twice. On later resumes
		// this picks up commands changed elsewhere.
		refreshListView();
	}

	/**
	 * Registered only when enableErrorRestart is on. It schedules pendingIntent with AlarmManager
	 * for the current wall-clock time, which starts LoginActivity, then ends the process with
	 * status 2.
	 */
	private Thread.UncaughtExceptionHandler onRuntimeError = new Thread.UncaughtExceptionHandler() {
		public void uncaughtException(Thread thread, Throwable ex) {
			Log.i("uncaught Exception", "restart app");
			// Schedule the login screen to start again, then exit
			AlarmManager mgr = (AlarmManager) AdvancedCommandsActivity.this
					.getSystemService(Context.ALARM_SERVICE);
			mgr.set(AlarmManager.RTC, System.currentTimeMillis(), pendingIntent);
			System.exit(2);
		}
	};

}
