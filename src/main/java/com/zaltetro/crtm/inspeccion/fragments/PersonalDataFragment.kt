/*
 * Collects a person's identity data: a spinner picks the document type, which shows, enables and
 * sets up the text fields and the source radio buttons. The floating button then validates the
 * fields, copies them into personalData and tells the host through OnPersonalDataFragmentListener.
 * Choosing DNIe also opens a dialog whose number is stored in can. Choosing no identification
 * hides the fields and registers blank values without any validation. The host activity must
 * implement the listener interface, and the setters and field helpers call requireView(), so they
 * only work while the fragment has a view. showBackgroundTaskDialog is a separate public entry
 * point that keeps one dialog alive across calls to report a background task.
 */
package com.zaltetro.crtm.inspeccion.fragments

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.text.InputFilter
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.zaltetro.crtm.inspeccion.R
import com.zaltetro.crtm.inspeccion.model.PersonalData
import com.zaltetro.crtm.inspeccion.model.PersonalDataType
import com.zaltetro.crtm.inspeccion.model.SourceType
import com.zaltetro.crtm.inspeccion.validators.DateFieldValidator
import com.zaltetro.crtm.inspeccion.validators.DniFieldValidator
import com.zaltetro.crtm.inspeccion.validators.MaximumLengthFieldValidator
import com.zaltetro.crtm.inspeccion.validators.NameFieldValidator

import java.util.Calendar
import java.util.concurrent.TimeUnit

import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.info

class PersonalDataFragment : Fragment(), AnkoLogger {

    /**
     * Implemented by the host; personalDataHasBeenSet is called after a registration, once
     * personalData holds the values just written to the fields.
     */
    interface OnPersonalDataFragmentListener {
        fun personalDataHasBeenSet()
    }

    /**
     * Set in onAttach from the host context and cleared in onDetach.
     */
    private var listener: OnPersonalDataFragmentListener? = null

    /**
     * The single background-task dialog, created on the first showBackgroundTaskDialog call and
     * reused afterwards; it is never set back to null, so later calls show the same instance
     * again.
     */
    private var dialog: AlertDialog? = null

    /**
     * Filled in by the register button and the public setters; it starts as CODE_WITHOUT_IDENTITY
     * with the OTHERS source, and each spinner selection overwrites its type.
     */
    var personalData: PersonalData = PersonalData(PersonalDataType.CODE_WITHOUT_IDENTITY, SourceType.OTHERS)

    /**
     * The validators are lateinit and built in onViewCreated, before the register button's
     * listener is attached, so they exist whenever that listener runs.
     */
    private lateinit var dniFieldValidator: DniFieldValidator
    private lateinit var nameFieldValidator: NameFieldValidator
    private lateinit var surnameFieldValidator: NameFieldValidator
    private lateinit var birthdayFieldValidator: DateFieldValidator
    private lateinit var addressFieldValidator: MaximumLengthFieldValidator
    private lateinit var cityFieldValidator: MaximumLengthFieldValidator
    private lateinit var provinceFieldValidator: MaximumLengthFieldValidator

    /**
     * The integer typed into the DNIe dialog, or null if that text is empty or not a number; it is
     * written only when Accept is pressed.
     */
    var can: Int? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_personal_data, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState) // TODO: Refactorizar el código repetido de los validadores
        // Each validator wraps its TextInputLayout and takes its length limit from that layout's
        // counterMaxLength, so the limits live in the layout XML; the DNI validator gets no limit
        // here.
        dniFieldValidator = DniFieldValidator(requireView().findViewById(R.id.identifierLayout))
        nameFieldValidator = NameFieldValidator(requireView().findViewById(R.id.nameLayout), requireView().findViewById<TextInputLayout>(R.id.nameLayout).counterMaxLength)
        surnameFieldValidator = NameFieldValidator(requireView().findViewById(R.id.surnameLayout), requireView().findViewById<TextInputLayout>(R.id.surnameLayout).counterMaxLength)
        birthdayFieldValidator = DateFieldValidator(requireView().findViewById(R.id.birthdayLayout), requireView().findViewById<TextInputLayout>(R.id.birthdayLayout).counterMaxLength)
        addressFieldValidator = MaximumLengthFieldValidator(requireView().findViewById(R.id.addressLayout), requireView().findViewById<TextInputLayout>(R.id.addressLayout).counterMaxLength)
        cityFieldValidator = MaximumLengthFieldValidator(requireView().findViewById(R.id.cityLayout), requireView().findViewById<TextInputLayout>(R.id.cityLayout).counterMaxLength)
        provinceFieldValidator = MaximumLengthFieldValidator(requireView().findViewById(R.id.provinceLayout), requireView().findViewById<TextInputLayout>(R.id.provinceLayout).counterMaxLength)

        // The fields start disabled; the spinner listener enables them once any document type
        // other than no identification is chosen.
        enableFields(false)

        // The register button acts on whatever the spinner holds at the moment of the click, not
        // on the type last stored in personalData.
        requireView().findViewById<FloatingActionButton>(R.id.registerPersonalDataButton).setOnClickListener {
            val menuSpinner = requireView().findViewById<Spinner>(R.id.spinnerIdentifier)

            // No identification: every field is cleared and stored as an empty string without
            // validation, so the model carries only the type and the source.
            if (menuSpinner.selectedItem == resources.getString(R.string.spinner_without_identification)) {
                setIdentifier("")
                setName("")
                setSurname("")
                setBirthday("")
                setAddress("")
                setCity("")
                setProvince("")
                setSource()
                listener?.personalDataHasBeenSet()
            } else {
                // The identifier's format is checked only for DNI and DNIe; NIE, passport,
                // residence card and IMMF accept any identifier text.
                val dni = if (menuSpinner.selectedItem == resources.getString(R.string.spinner_dni) || menuSpinner.selectedItem == resources.getString(R.string.spinner_dnie)) {
                    dniFieldValidator.validate(requireView().findViewById<TextInputEditText>(R.id.identifier).text.toString())
                } else {
                    true
                }

                // Every validator runs before the results are combined, so each field is checked
                // even when an earlier one fails; a single && chain would stop at the first
                // failure.
                val name = nameFieldValidator.validate(requireView().findViewById<TextInputEditText>(R.id.name).text.toString())
                val surname = surnameFieldValidator.validate(requireView().findViewById<TextInputEditText>(R.id.surname).text.toString())
                val birthday = birthdayFieldValidator.validate(requireView().findViewById<TextInputEditText>(R.id.birthday).text.toString())
                val address = addressFieldValidator.validate(requireView().findViewById<TextInputEditText>(R.id.address).text.toString())
                val city = cityFieldValidator.validate(requireView().findViewById<TextInputEditText>(R.id.city).text.toString())
                val province = provinceFieldValidator.validate(requireView().findViewById<TextInputEditText>(R.id.province).text.toString())

                // The field texts are copied into personalData only when every check passes; on
                // any failure the model is left untouched and the host is not notified.
                if (dni && name && surname && birthday && address && city && province) {
                    setIdentifier(requireView().findViewById<TextInputEditText>(R.id.identifier).text.toString())
                    setName(requireView().findViewById<TextInputEditText>(R.id.name).text.toString())
                    setSurname(requireView().findViewById<TextInputEditText>(R.id.surname).text.toString())
                    setBirthday(requireView().findViewById<TextInputEditText>(R.id.birthday).text.toString())
                    setAddress(requireView().findViewById<TextInputEditText>(R.id.address).text.toString())
                    setCity(requireView().findViewById<TextInputEditText>(R.id.city).text.toString())
                    setProvince(requireView().findViewById<TextInputEditText>(R.id.province).text.toString())
                    setSource()
                    listener!!.personalDataHasBeenSet()
                }
            }
        }

        // The selected document type decides which fields are shown and enabled, which source
        // radio buttons appear and which one is checked, and it sets personalData.type.
        val spinner = requireView().findViewById<Spinner>(R.id.spinnerIdentifier)
        spinner.onItemSelectedListener = object :
            AdapterView.OnItemSelectedListener {
            // Only logs, so the fields and the stored type stay as they were.
            override fun onNothingSelected(parent: AdapterView<*>?) {
                info("Not implemented")
            }

            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                // Obtenemos el ITEM seccionado
                val menuSelected = parent!!.selectedItem as String

                when( menuSelected ) {
                    // DNIe shows only the electronic source button, which enableRadioButton then
                    // checks, and it asks for the can number.
                    resources.getString(R.string.spinner_dnie) ->  {
                        viewFields()
                        enableFields()
                        enableRadioButton(View.GONE, View.GONE, View.VISIBLE)
                        requireView().findViewById<FloatingActionButton>(R.id.registerPersonalDataButton).show()
                        personalData.type = PersonalDataType.DNIE
                        requestCanDialog()
                    }
                    resources.getString(R.string.spinner_dni) ->  {
                        viewFields()
                        enableFields()
                        enableRadioButton()
                        requireView().findViewById<FloatingActionButton>(R.id.registerPersonalDataButton).show()
                        personalData.type = PersonalDataType.DNI
                    }
                    resources.getString(R.string.spinner_nie) ->  {
                        viewFields()
                        enableFields()
                        enableRadioButton()
                        requireView().findViewById<FloatingActionButton>(R.id.registerPersonalDataButton).show()
                        personalData.type = PersonalDataType.NIE
                    }
                    resources.getString(R.string.spinner_passport) ->  {
                        viewFields()
                        enableFields()
                        enableRadioButton()
                        requireView().findViewById<FloatingActionButton>(R.id.registerPersonalDataButton).show()
                        personalData.type = PersonalDataType.PASSPORT
                    }
                    resources.getString(R.string.spinner_residence_permission) ->  {
                        viewFields()
                        enableFields()
                        enableRadioButton()
                        requireView().findViewById<FloatingActionButton>(R.id.registerPersonalDataButton).show()
                        personalData.type = PersonalDataType.RESIDENCE_CARD
                    }
                    resources.getString(R.string.spinner_without_identification) ->  {
                        // The fields are made INVISIBLE, not GONE, so they keep their space in the
                        // layout while hidden and disabled.
                        viewFields(View.INVISIBLE)
                        enableFields(false)
                        enableRadioButton()
                        requireView().findViewById<FloatingActionButton>(R.id.registerPersonalDataButton).show()
                        personalData.type = PersonalDataType.CODE_WITHOUT_IDENTITY
                    }
                    resources.getString(R.string.spinner_immf) ->  {
                        viewFields()
                        enableFields()
                        enableRadioButton()
                        requireView().findViewById<FloatingActionButton>(R.id.registerPersonalDataButton).show()
                        personalData.type = PersonalDataType.IMMF
                    }
                }
            }
        }

        // The date picker opens when the birthday field gains focus, but not while the spinner is
        // at position 0.
        requireView().findViewById<TextInputEditText>(R.id.birthday).setOnFocusChangeListener { _, gainFocus ->
            val menuSpinner = requireView().findViewById<Spinner>(R.id.spinnerIdentifier)

            if (menuSpinner.selectedItemPosition != 0) {
                if (gainFocus) getDate()
            }
        }
    }

    /**
     * Opens a date picker set to today's date; the chosen date is written only into the birthday
     * field, and the register button later copies it into the model through setBirthday.
     */
    private fun getDate() {
        val cal: Calendar = Calendar.getInstance()
        val month = cal.get(Calendar.MONTH)
        val day = cal.get(Calendar.DAY_OF_MONTH)
        val year = cal.get(Calendar.YEAR)
        val dpd = DatePickerDialog(requireActivity(), DatePickerDialog.OnDateSetListener { _, years, monthOfYear, dayOfMonth -> // Display Selected date in textbox
            val format = getString(R.string.date_format, dayOfMonth.toString().padStart(2, '0'), (monthOfYear + 1).toString().padStart(2, '0'), years)
            requireView().findViewById<TextInputEditText>(R.id.birthday).setText(format)
        }, year, month, day)

        dpd.show()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // The host context must implement the listener; attaching to any other context throws at
        // once.
        if (context is OnPersonalDataFragmentListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnTicketManualInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    /**
     * Each setter writes the same value to its text field and to personalData, keeping the screen
     * and the model in step; requireView() throws if the fragment has no view.
     */
    fun setIdentifier(id : String) {
        requireView().findViewById<TextInputEditText>(R.id.identifier).setText(id)
        personalData.identifier = id
    }

    fun setName(name : String) {
        requireView().findViewById<TextInputEditText>(R.id.name).setText(name)
        personalData.name = name
    }

    fun setSurname(surname : String) {
        requireView().findViewById<TextInputEditText>(R.id.surname).setText(surname)
        personalData.surname = surname
    }

    fun setBirthday(birthday : String) {
        requireView().findViewById<TextInputEditText>(R.id.birthday).setText(birthday)
        personalData.birthDate = birthday
    }

    fun setAddress(address : String) {
        requireView().findViewById<TextInputEditText>(R.id.address).setText(address)
        personalData.address = address
    }

    fun setCity(city : String) {
        requireView().findViewById<TextInputEditText>(R.id.city).setText(city)
        personalData.city = city
    }

    fun setProvince(province : String) {
        requireView().findViewById<TextInputEditText>(R.id.province).setText(province)
        personalData.province = province
    }

    /**
     * Maps the checked radio button to a SourceType: Verbal first, then Electronic, and anything
     * else, including Other or nothing checked, gives OTHERS.
     */
    fun setSource() {
        personalData.sourceType = if (requireView().findViewById<RadioButton>(R.id.sourceVerbal).isChecked) {
            SourceType.VERBAL
        } else {
            if (requireView().findViewById<RadioButton>(R.id.sourceElectronic).isChecked) {
                SourceType.ELECTRONIC
            } else {
                SourceType.OTHERS
            }
        }
    }

    /**
     * Asks for the DNIe can value in a numeric field; Accept stores the parsed number in can,
     * while Cancel disables the fields again even though the spinner stays on DNIe.
     */
    private fun requestCanDialog() {
        val builder = AlertDialog.Builder(requireActivity())
        builder.setTitle(resources.getString(R.string.title_can))
        builder.setMessage(resources.getString(R.string.dialog_card_access_number))
        builder.setIcon(R.drawable.account_group)

        // Set up the input
        val dialogView = layoutInflater.inflate(R.layout.dialog_loading_one_field, null)
        dialogView.findViewById<EditText>(R.id.newValue).hint = getString(R.string.another_card)
        // LengthFilter caps the input at six characters and TYPE_CLASS_NUMBER brings up a numeric
        // keyboard, so toIntOrNull normally receives up to six digits, or an empty string that
        // yields null.
        dialogView.findViewById<EditText>(R.id.newValue).filters = arrayOf<InputFilter>(InputFilter.LengthFilter(6))
        dialogView.findViewById<EditText>(R.id.newValue).inputType = InputType.TYPE_CLASS_NUMBER
        builder.setView(dialogView)

        // Set up the buttons
        builder.setPositiveButton(R.string.accept) { _, _ ->
            this.can = dialogView.findViewById<EditText>(R.id.newValue).text.toString().toIntOrNull()
        }
        builder.setNegativeButton(R.string.cancel) { dialog, _ ->
            info("Canceling")
            dialog.dismiss()
            enableFields(false)
        }

        builder.create().show()
    }

    /**
     * Switches all seven text layouts and all three source radio buttons together; the default
     * true is used whenever a document type is chosen.
     */
    private fun enableFields(enable: Boolean = true) {
        requireView().findViewById<TextInputLayout>(R.id.identifierLayout).isEnabled = enable
        requireView().findViewById<TextInputLayout>(R.id.nameLayout).isEnabled = enable
        requireView().findViewById<TextInputLayout>(R.id.surnameLayout).isEnabled = enable
        requireView().findViewById<TextInputLayout>(R.id.birthdayLayout).isEnabled = enable
        requireView().findViewById<TextInputLayout>(R.id.addressLayout).isEnabled = enable
        requireView().findViewById<TextInputLayout>(R.id.cityLayout).isEnabled = enable
        requireView().findViewById<TextInputLayout>(R.id.provinceLayout).isEnabled = enable

        requireView().findViewById<RadioButton>(R.id.sourceVerbal).isEnabled = enable
        requireView().findViewById<RadioButton>(R.id.sourceOther).isEnabled = enable
        requireView().findViewById<RadioButton>(R.id.sourceElectronic).isEnabled = enable
    }

    /**
     * Applies one visibility to the text layouts, their icons and the source group; the default
     * VISIBLE is used for every type except no identification.
     */
    private fun viewFields(visibility: Int = View.VISIBLE) {
        requireView().findViewById<TextInputLayout>(R.id.identifierLayout).visibility = visibility
        requireView().findViewById<TextInputLayout>(R.id.nameLayout).visibility = visibility
        requireView().findViewById<TextInputLayout>(R.id.surnameLayout).visibility = visibility
        requireView().findViewById<TextInputLayout>(R.id.birthdayLayout).visibility = visibility
        requireView().findViewById<TextInputLayout>(R.id.addressLayout).visibility = visibility
        requireView().findViewById<TextInputLayout>(R.id.cityLayout).visibility = visibility
        requireView().findViewById<TextInputLayout>(R.id.provinceLayout).visibility = visibility

        requireView().findViewById<ImageView>(R.id.iconName).visibility = visibility
        requireView().findViewById<ImageView>(R.id.iconBirthday).visibility = visibility
        requireView().findViewById<ImageView>(R.id.iconAddress).visibility = visibility

        requireView().findViewById<RadioGroup>(R.id.sourceGroup).visibility = visibility
    }

    /**
     * The defaults show Verbal and Other and hide Electronic. One button is always checked, so
     * setSource gets a value: Verbal when it is visible, otherwise Electronic. For example, the
     * DNIe call (GONE, GONE, VISIBLE) checks Electronic.
     */
    private fun enableRadioButton(verbalVisibility: Int = View.VISIBLE, otherVisibility: Int = View.VISIBLE, electronicVisibility: Int = View.GONE) {
        requireView().findViewById<RadioButton>(R.id.sourceVerbal).visibility = verbalVisibility
        requireView().findViewById<RadioButton>(R.id.sourceOther).visibility = otherVisibility
        requireView().findViewById<RadioButton>(R.id.sourceElectronic).visibility = electronicVisibility

        if (verbalVisibility == View.VISIBLE) {
            requireView().findViewById<RadioButton>(R.id.sourceVerbal).isChecked = true
        } else {
            requireView().findViewById<RadioButton>(R.id.sourceElectronic).isChecked = true
        }
    }

    /**
     * The info text is replaced on every call. With finished false it shows the progress bar. With
     * finished and result true it shows a check mark and closes after one second. With finished
     * true and result false it shows an alert icon and the Accept button, so the user closes it.
     */
    fun showBackgroundTaskDialog(info: String, finished: Boolean = false, result: Boolean = true) {
        when {
            dialog == null -> {
                val builder = AlertDialog.Builder(activity)
                builder.setView(layoutInflater.inflate(R.layout.dialog_background_task, null))
                builder.setTitle(resources.getString(R.string.title_dnie))
                builder.setIcon(R.drawable.account_card_details)
                builder.setPositiveButton(R.string.accept) { _, _ -> }

                dialog = builder.create()
                // show() comes before getButton and findViewById because the dialog's buttons and
                // content views are created only when it is first shown.
                dialog!!.show()

                dialog!!.getButton(DialogInterface.BUTTON_POSITIVE).visibility = View.INVISIBLE
                dialog!!.findViewById<ProgressBar>(R.id.progressBarBackgroundTask).visibility = View.VISIBLE
                dialog!!.findViewById<ImageView>(R.id.imageBackgroundTask).visibility = View.INVISIBLE
            }
            // A dialog that exists but was dismissed is shown again rather than rebuilt; one that
            // is already showing is only updated below.
            !dialog!!.isShowing -> {
                dialog!!.show()
            }
        }

        dialog!!.findViewById<TextView>(R.id.infoBackgroundTask).text = info

        if (finished) {
            dialog!!.findViewById<ProgressBar>(R.id.progressBarBackgroundTask).visibility = View.INVISIBLE
            dialog!!.findViewById<ImageView>(R.id.imageBackgroundTask).visibility = View.VISIBLE
            if (result) {
                dialog!!.findViewById<ImageView>(R.id.imageBackgroundTask).setImageResource(R.drawable.check_outline)

                // The delayed dismiss acts on whatever dialog is held when it runs, which is the
                // same instance because dialog is never cleared.
                Handler().postDelayed({
                    dialog?.dismiss()
                }, TimeUnit.SECONDS.toMillis(1))
            } else {
                dialog!!.findViewById<ImageView>(R.id.imageBackgroundTask).setImageResource(R.drawable.alert)
                // On failure the dialog stays open until the user presses Accept, whose empty
                // handler just lets the button close it.
                dialog!!.getButton(DialogInterface.BUTTON_POSITIVE).visibility = View.VISIBLE
            }
        } else {
            dialog!!.findViewById<ProgressBar>(R.id.progressBarBackgroundTask).visibility = View.VISIBLE
            dialog!!.findViewById<ImageView>(R.id.imageBackgroundTask).visibility = View.INVISIBLE
            dialog!!.getButton(DialogInterface.BUTTON_POSITIVE).visibility = View.INVISIBLE
        }
    }
}
