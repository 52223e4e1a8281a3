/*
 * Hosts the main screen of a tool that lists Google accounts, each with a deletable flag and a
 * shelf life, and deletes calendar events for them on request or by an alarm. On start it opens
 * the database, publishes itself and its root view through DataCenter, wires the frequency field
 * and auto-delete switch to the "AutoDelete" preferences and to alarm registration, and fills the
 * account list. Adding an account runs as a chain: permission request, then account chooser, then
 * token fetch. Each step continues in the matching Android callback, keyed by a request code. One
 * companion snackbar marks work in progress; finishing or failing steps dismiss it and set it back
 * to null. The nested dialogs and deletion task are static classes, so they reach the activity's
 * list, adapter and views only through the companion fields and DataCenter.
 */
package com.obvenia.uchida001tmhr.gcdelete2

import android.Manifest
import android.accounts.Account
import android.accounts.AccountManager
import android.accounts.AccountManagerCallback
import android.accounts.AccountManagerFuture
import android.accounts.AuthenticatorException
import android.accounts.OperationCanceledException
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential
import com.google.api.client.util.ExponentialBackOff

import java.io.IOException
import java.util.Arrays
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class MainActivity : AppCompatActivity() {
    /**
     * Set just before the account chooser is launched, with exponential back-off, and used in this
     * class only to build that chooser intent.
     */
    var mCredential: GoogleAccountCredential? = null
    /**
     * Request codes that tell the permission and activity-result callbacks which step of the
     * add-account flow they answer; 1000 goes to requestPermissions, and 1001 and 1004 go to
     * startActivityForResult.
     */
    val REQUEST_PERMISSION_GET_ACCOUNTS = 1000
    val REQUEST_ACCOUNT_PICKER = 1001
    val REQUEST_AUTH_AGAIN = 1002
    val REQUEST_AUTH_DIALOG = 1004
    /**
     * Shelf life stored for an account the first time it is picked; accounts that already have a
     * row keep their own value.
     */
    val DEFAULT_SHELF_LIFE = 1L
    /**
     * Results of getPermission as a two-bit set: bit 0x1 means GET_ACCOUNTS is granted and bit 0x2
     * means READ_CALENDAR is granted, so 0x3 means both. Each mask value picks out one of these
     * bits.
     */
    val IsPermisssion_NoContacts_NoCalendar    = 0x0
    val IsPermisssion_IsContacts_NoCalendar    = 0x1
    val IsPermisssion_NoContacts_IsCalendar    = 0x2
    val IsPermisssion_IsContacts_IsCalendar    = 0x3
    val IsPermission_MaskContacts              = 0x1
    val IsPermission_MaskCalendar              = 0x2
    /**
     * Google Calendar OAuth scope, used for the account credential and, with an "oauth2:" prefix,
     * as the token type asked of AccountManager.
     */
    private val SCOPES = "https://www.googleapis.com/auth/calendar"

    /**
     * State shared with the nested static classes; it outlives any one activity instance because
     * it lives in the companion. snackBar is null whenever no in-progress snackbar is held, and
     * code creates one only when it is null. progressBar is the horizontal bar that deletion
     * progress is reported to. mList and myAdapter back the account ListView and must be set by
     * displayList before updateList or the delete dialog use them. pendingAccount holds the chosen
     * account while a consent screen is open.
     */
    companion object {
        var snackBar: Snackbar? = null
        var pendingAccount: String? = null
        var progressBar: ProgressBar? = null
        var myAdapter: ListAdapter? = null
        var mList: ArrayList<ItemBean>? = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        // Opened before displayList at the end of this method, which queries the account table.
        DatabaseManager().openDatabaseAll(this)
        val dataCenter = DataCenter
        // Published here so that the adapter, dialogs and deletion task, which hold no activity
        // reference, can reach this activity and the root view for toasts, snackbars and fragment
        // managers.
        dataCenter.listActivity = this
        dataCenter.listView = findViewById(R.id.content_main)
        // On launch, only the case where accounts are granted and calendar is not starts the
        // permission flow; with neither or both granted, nothing is requested here.
        if (getPermission() == IsPermisssion_IsContacts_NoCalendar) {
            sendPermission()
        }
        val prefs : SharedPreferences = getSharedPreferences("AutoDelete", Context.MODE_PRIVATE)
        val etFrequency = findViewById<EditText>(R.id.EditTextFrequency)
        // The frequency defaults to 1 when it was never saved, and it is handed to registerAlarm
        // as stored.
        val frequency = prefs.getInt("Frequency", 1)
        etFrequency.setText(frequency.toString())
        etFrequency.requestFocus()
        etFrequency.setSelection(etFrequency.length())
        // Every edit that parses to an integer is saved at once. When auto delete is on, the alarm
        // is then cancelled and registered again with the new frequency. Empty text is skipped, so
        // clearing the field keeps the last saved value.
        etFrequency.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                if (s != null && s.isNotEmpty()) {
                    try {
                        var newFrequency = s.toString().toInt()
                        // Zero or negative input is replaced with 1. The setText call runs this
                        // watcher again with "1", which saves 1 and re-registers the alarm; this
                        // outer run then saves 1 as well. For example, typing "0" ends with 1
                        // stored.
                        if (newFrequency <= 0) {
                            etFrequency.setText("1")
                            newFrequency = 1
                        }
                        val editor = prefs.edit()
                        editor.putInt("Frequency", newFrequency)
                        editor.apply()
                        if (prefs.getBoolean("Switch", false)) {
                            val commonFunc = CommonFunc()
                            commonFunc.cancelAlarm(dataCenter.listActivity as Context)
                            commonFunc.registerAlarm(dataCenter.listActivity as Context, newFrequency)
                        }
                    } catch (e: NumberFormatException) {
                        // Text that is not an Int, such as "-" alone or a value past Int range
                        // like 3000000000, only shows a toast and saves nothing.
                        Toast.makeText(dataCenter.listActivity, R.string.InputCorrectFrequemcy, Toast.LENGTH_SHORT).show()
                        Log.d("onCreate", "NumberFormatException")
                    }
                }
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        // The switch shows the saved state; the alarm is not registered again here.
        val autoDelete = prefs.getBoolean("Switch",false)
        findViewById<Switch>(R.id.SwitchAutoDelete).isChecked = autoDelete
        findViewById<Switch>(R.id.SwitchAutoDelete).setOnClickListener {
            val commonFunc = CommonFunc()
            // isChecked already holds the new state when the click listener runs. Turning the
            // switch on is kept only when both permissions are granted. Otherwise the switch is
            // turned back off, the stored flag is cleared and any alarm is cancelled.
            if (findViewById<Switch>(R.id.SwitchAutoDelete).isChecked) {
                if (getPermission() == IsPermisssion_IsContacts_IsCalendar) {
                    val editor = prefs.edit()
                    editor.putBoolean("Switch", true)
                    editor.apply()
                    commonFunc.registerAlarm(this, prefs.getInt("Frequency", 1))
                } else {
                    findViewById<Switch>(R.id.SwitchAutoDelete).isChecked = false
                    val editor = prefs.edit()
                    editor.putBoolean("Switch", false)
                    editor.apply()
                    commonFunc.cancelAlarm(this)
                    Toast.makeText(this, R.string.NotAllPermission, Toast.LENGTH_LONG).show()
                }
            } else {
                val editor = prefs.edit()
                editor.putBoolean("Switch", false)
                editor.apply()
                commonFunc.cancelAlarm(this)
            }
        }
        // The confirmation dialog, and through it the deletion, opens only when both permissions
        // are granted.
        findViewById<Button>(R.id.ButtonDelete).setOnClickListener {
            if (getPermission() == IsPermisssion_IsContacts_IsCalendar) {
                EventDeleteConfirmationFragment().show(this.supportFragmentManager, "")
            } else {
                Toast.makeText(this, R.string.NotAllPermission, Toast.LENGTH_LONG).show()
            }
        }
        // The floating button starts the add-account flow.
        findViewById<FloatingActionButton>(R.id.fab).setOnClickListener {
            sendPermission()
        }
        displayList()
    }

    /**
     * Builds a fresh mList and a new adapter from every row of the account table and attaches the
     * adapter to the ListView. A checked column equal to DB_FALSE means unchecked, and any other
     * value means checked.
     */
    private fun displayList() {
        mList = ArrayList<ItemBean>()
        val databaseManager = DatabaseManager()
        var cursor: Cursor = databaseManager.queryAccountDatabase()
        if (cursor.moveToFirst()) {
            do {
                val account: String = cursor.getString(cursor.getColumnIndex("account"))
                val checked: Boolean
                if (cursor.getLong(cursor.getColumnIndex("checked")) == databaseManager.DB_FALSE) {
                    checked = false
                } else {
                    checked = true
                }
                val shelfLife: Long = cursor.getLong(cursor.getColumnIndex("shelf_life"))
                val itemBean = ItemBean()
                itemBean.Account(account)
                itemBean.Checked(checked)
                itemBean.ShelfLife(shelfLife)
                mList!!.add(itemBean)
            } while (cursor.moveToNext())
        }
        cursor.close()
        myAdapter = ListAdapter(this, mList!!)
        val listView = findViewById<ListView>(R.id.ListView)
        listView.setAdapter(myAdapter)
    }

    /**
     * Reloads the same rows as displayList into the existing list and notifies the existing
     * adapter, so the ListView keeps its adapter. displayList must have run first, because mList
     * and myAdapter are dereferenced with !!.
     */
    private fun updateList() {
        mList!!.clear()
        val databaseManager = DatabaseManager()
        var cursor: Cursor = databaseManager.queryAccountDatabase()
        if (cursor.moveToFirst()) {
            do {
                val account: String = cursor.getString(cursor.getColumnIndex("account"))
                val checked: Boolean
                if (cursor.getLong(cursor.getColumnIndex("checked")) == databaseManager.DB_FALSE) {
                    checked = false
                } else {
                    checked = true
                }
                val shelfLife: Long = cursor.getLong(cursor.getColumnIndex("shelf_life"))
                val itemBean = ItemBean()
                itemBean.Account(account)
                itemBean.Checked(checked)
                itemBean.ShelfLife(shelfLife)
                mList!!.add(itemBean)
            } while (cursor.moveToNext())
        }
        cursor.close()
        myAdapter!!.notifyDataSetChanged()
    }

    /**
     * Reports which of GET_ACCOUNTS and READ_CALENDAR are granted, as the bit set defined above.
     * For example, GET_ACCOUNTS granted and READ_CALENDAR denied gives 0x1. Before Android 6.0,
     * permissions are granted at install, so both count as held and 0x3 is returned.
     */
    private fun getPermission(): Int {
        val permission: Int
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(
                    this@MainActivity, Manifest.permission.GET_ACCOUNTS
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                if (ContextCompat.checkSelfPermission(
                        this@MainActivity, Manifest.permission.READ_CALENDAR
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    permission = IsPermisssion_IsContacts_IsCalendar
                } else {
                    permission = IsPermisssion_IsContacts_NoCalendar
                }
            } else {
                if (ContextCompat.checkSelfPermission(
                        this@MainActivity, Manifest.permission.READ_CALENDAR
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    permission = IsPermisssion_NoContacts_IsCalendar
                } else {
                    permission = IsPermisssion_NoContacts_NoCalendar
                }
            }
        } else {
            permission = IsPermisssion_IsContacts_IsCalendar
        }
        return permission
    }

    /**
     * Starts adding an account. From Android 6.0 on, if either permission is missing, both are
     * requested and the flow continues in onRequestPermissionsResult. Otherwise a credential is
     * built and the account chooser is opened, and the flow continues in onActivityResult. On
     * every path the processing snackbar is shown first unless one is already held, so repeated
     * taps share one snackbar.
     */
    private fun sendPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (getPermission() != IsPermisssion_IsContacts_IsCalendar) {
                if (snackBar == null) {
                    snackBar = Snackbar.make(DataCenter.listView!!, R.string.Processing, Snackbar.LENGTH_INDEFINITE)
                    val layout = snackBar!!.view as Snackbar.SnackbarLayout
                    val progressBar = ProgressBar(this, null, android.R.attr.progressBarStyleSmall)
                    layout.addView(progressBar)
                    snackBar!!.show()
                }
                // Both permissions are asked for in one request even if one is already held, so
                // the result arrives with two entries in this order.
                ActivityCompat.requestPermissions(this,
                    arrayOf(Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_CALENDAR),
                    REQUEST_PERMISSION_GET_ACCOUNTS)
            } else {
                if (snackBar == null) {
                    snackBar = Snackbar.make(DataCenter.listView!!, R.string.Processing, Snackbar.LENGTH_INDEFINITE)
                    val layout = snackBar!!.view as Snackbar.SnackbarLayout
                    val progressBar = ProgressBar(this, null, android.R.attr.progressBarStyleSmall)
                    layout.addView(progressBar)
                    snackBar!!.show()
                }
                mCredential = GoogleAccountCredential.usingOAuth2(
                    this, Arrays.asList(SCOPES)
                ).setBackOff(ExponentialBackOff())
                startActivityForResult(mCredential!!.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER)
            }
        } else {
            if (snackBar == null) {
                snackBar = Snackbar.make(DataCenter.listView!!, R.string.Processing, Snackbar.LENGTH_INDEFINITE)
                val layout = snackBar!!.view as Snackbar.SnackbarLayout
                val pgs = ProgressBar(this, null, android.R.attr.progressBarStyleSmall)
                layout.addView(pgs)
                snackBar!!.show()
            }
            mCredential = GoogleAccountCredential.usingOAuth2(
                this, Arrays.asList(SCOPES)
            ).setBackOff(ExponentialBackOff())
            startActivityForResult(mCredential!!.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER)
        }
    }

    /**
     * Handles the answer to the permission request from sendPermission. Only both permissions
     * granted continues to the account chooser. Any denial turns auto delete off in the switch and
     * in the preferences, cancels the alarm and removes the processing snackbar.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        when (requestCode) {
            REQUEST_PERMISSION_GET_ACCOUNTS -> {
                // Checks for two entries at index 0 and 1 because sendPermission asks for
                // GET_ACCOUNTS and then READ_CALENDAR.
                if (grantResults.isNotEmpty()
                    && grantResults.size == 2
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED
                    && grantResults[1] == PackageManager.PERMISSION_GRANTED
                ) {
                    if (snackBar == null) {
                        snackBar = Snackbar.make(DataCenter.listView!!, R.string.Processing, Snackbar.LENGTH_INDEFINITE)
                        val layout = snackBar!!.view as Snackbar.SnackbarLayout
                        val progressBar = ProgressBar(this, null, android.R.attr.progressBarStyleSmall)
                        layout.addView(progressBar)
                        snackBar!!.show()
                    }
                    mCredential = GoogleAccountCredential.usingOAuth2(
                        this, Arrays.asList(SCOPES)
                    ).setBackOff(ExponentialBackOff())
                    startActivityForResult(mCredential!!.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER)
                } else {
                    val autoDeleteSwitch = findViewById<Switch>(R.id.SwitchAutoDelete)
                    autoDeleteSwitch.isChecked = false
                    val prefs: SharedPreferences = getSharedPreferences("AutoDelete", Context.MODE_PRIVATE)
                    val editor = prefs.edit()
                    editor.putBoolean("Switch", false)
                    editor.apply()
                    val commonFunc = CommonFunc()
                    commonFunc.cancelAlarm(this)
                    if (snackBar != null) {
                        snackBar!!.dismiss()
                        snackBar = null
                    }
                }
            }
        }
    }

    /**
     * Fetches an OAuth token for the account, of type "com.google", without a system notification
     * on failure. The callback is given no handler, so AccountManager runs it on the main thread,
     * where future.result returns the finished bundle. A token is stored in the account's row and
     * the snackbar is removed. A returned intent means the user must consent first; it is started,
     * and onActivityResult calls back here on success.
     */
    private fun authenticate(account: String?) {
        AccountManager.get(this).getAuthToken(
                Account(account, "com.google"),
                "oauth2:" + SCOPES,
                null,
                false,
                object : AccountManagerCallback<Bundle> {
                    override fun run(future: AccountManagerFuture<Bundle>) {
                        try {
                            val result = future.result
                            // A KEY_INTENT entry means no token is available yet; the token key is
                            // read only when that entry is absent.
                            val intent = result!!.get(AccountManager.KEY_INTENT) as Intent?
                            if (intent == null) {
                                val authToken = result[AccountManager.KEY_AUTHTOKEN]!!.toString()
                                val databaseManager = DatabaseManager()
                                databaseManager.replaceAccountDatabaseAuthToken(account!!, authToken)
                                if (snackBar != null) {
                                    if (snackBar!!.isShown) {
                                        snackBar!!.dismiss()
                                        snackBar = null
                                    }
                                }
                            } else {
                                startActivityForResult(intent, REQUEST_AUTH_DIALOG)
                            }
                        } catch (e: OperationCanceledException) {
                            // A cancelled request, and below an I/O failure, only logs and removes
                            // the snackbar, leaving the row's stored token unchanged.
                            Log.d("authenticate", "OperationCanceledException")
                            e.printStackTrace()
                            if (snackBar != null) {
                                snackBar!!.dismiss()
                                snackBar = null
                            }
                        } catch (e: IOException) {
                            Log.d("authenticate", "IOException")
                            e.printStackTrace()
                            if (snackBar != null) {
                                snackBar!!.dismiss()
                                snackBar = null
                            }
                        } catch (e: AuthenticatorException) {
                            Log.d("authenticate", "AuthenticatorException")
                            e.printStackTrace()
                            // An authenticator failure also tells the user with a toast.
                            Toast.makeText(DataCenter.listActivity,
                                            resources.getString(R.string.AutehticationException), Toast.LENGTH_SHORT).show()
                            if (snackBar != null) {
                                if (snackBar!!.isShown) {
                                    snackBar!!.dismiss()
                                    snackBar = null
                                }
                            }
                        }
                    }
                },
                null
            )
    }

    /**
     * Continues the add-account flow. After the chooser, a new account is inserted as checked with
     * the default shelf life and an empty token, while an existing account keeps its row. The list
     * is then reloaded and a token is fetched. After the consent screen, a successful result
     * retries authenticate with the account saved in pendingAccount. Any other result ends the
     * flow and removes the snackbar.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_ACCOUNT_PICKER) {
            if (resultCode == Activity.RESULT_OK && data != null && data.extras != null) {
                val chosenAccount = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME)
                pendingAccount = chosenAccount
                val dbM: DatabaseManager = DatabaseManager()
                val cursor: Cursor = dbM.queryAccountDatabase(chosenAccount!!)
                // An empty cursor means the account has no row yet, so picking an account that is
                // already listed adds no duplicate.
                if (!cursor.moveToFirst()) {
                    dbM.insertAccountDatabase(chosenAccount, dbM.DB_TRUE, DEFAULT_SHELF_LIFE, "")
                }
                cursor.close()
                // The list is reloaded before authenticate, so the new row shows while the token
                // is still being fetched.
                updateList()
                authenticate(chosenAccount)
            } else {
                if (snackBar != null) {
                    if (snackBar!!.isShown) {
                        snackBar!!.dismiss()
                        snackBar = null
                    }
                }
            }
        } else if (requestCode == REQUEST_AUTH_DIALOG) {
            if (resultCode == RESULT_OK) {
                // authenticate receives the account as an argument, so clearing pendingAccount
                // right after does not affect this call.
                authenticate(pendingAccount)
                pendingAccount = null
            } else {
                if (snackBar != null) {
                    if (snackBar!!.isShown) {
                        snackBar!!.dismiss()
                        snackBar = null
                    }
                }
            }
        } else if (requestCode == REQUEST_AUTH_AGAIN) {
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    /**
     * Each menu entry opens an outside screen or a mail composer, with the link and address
     * strings taken from resources. Unknown items go to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.privacy_policy -> {
                intent = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(this.resources.getString(R.string.privacy_policy_url))
                )
                this.startActivity(intent)

                return true
            }
            R.id.evaluation -> {
                // A market: URI built from this app's package name opens its store page.
                intent = Intent(
                    Intent.ACTION_VIEW, Uri.parse("market://details?id=" + this.packageName)
                )
                this.startActivity(intent)

                return true
            }
            R.id.opinion -> {
                // ACTION_SENDTO with a mailto: URI limits the choice to mail apps; the subject is
                // passed as an extra.
                intent = Intent(
                    Intent.ACTION_SENDTO, Uri.parse("mailto:" + this.resources.getString(R.string.my_address)))
                intent.putExtra(Intent.EXTRA_SUBJECT, this.resources.getString(R.string.opinion_subject))
                this.startActivity(intent)

                return true
            }
            R.id.manual -> {
                intent = Intent(
                    Intent.ACTION_VIEW, Uri.parse(this.resources.getString(R.string.manual_url)))
                this.startActivity(intent)
                return true
            }
            R.id.version -> {
                intent = Intent(this, VersionActivity::class.java)
                this.startActivity(intent)
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    /**
     * Binds each ItemBean to a list_item row with the account name, an editable shelf life, a
     * deletable checkbox and a delete button. Edits go straight to the database and into the
     * ItemBean, so the list and the table stay in step. getView inflates list_item itself instead
     * of relying on the resource id passed to the superclass.
     */
    class ListAdapter(context: Context, objects: MutableList<ItemBean>) :
        ArrayAdapter<ItemBean>(context, 0, objects) {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // A recycled row is reused as it is; list_item is inflated only when no row is given.
            var item: View = convertView ?: run {
                val inflater =
                    context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                inflater.inflate(R.layout.list_item, null)
            }
            val databaseManager  = DatabaseManager()
            val dataCenter = DataCenter
            val itemBean: ItemBean? = getItem(position)
            if (itemBean != null) {
                val tvAccount = item.findViewById<TextView>(R.id.ListAccount)
                tvAccount.text = itemBean.Account()
                val etShelfLife = item.findViewById<EditText>(R.id.ListShelfLife)
                // The watcher is attached before the text is filled in. So the setText call below
                // also runs it and writes the current shelf life back to the database.
                // The watcher of the account this reused view showed before is removed first, so
                // that it can't write this row's shelf life into that account.
                (etShelfLife.tag as TextWatcher?)?.let { etShelfLife.removeTextChangedListener(it) }
                val shelfLifeWatcher = object : TextWatcher {
                    override fun afterTextChanged(s: Editable?) {
                        if (s != null && s.isNotEmpty()) {
                            try {
                                // Any text that parses as a Long is saved, including 0 and
                                // negative values. Text that does not parse, such as "abc", shows
                                // a toast and leaves the row unchanged.
                                val shelfLife = s.toString().toLong()
                                databaseManager.replaceAccountDatabaseShelfLife(itemBean.Account(), shelfLife)
                                itemBean.ShelfLife(shelfLife)
                            } catch (e: NumberFormatException) {
                                Toast.makeText(dataCenter.listActivity, R.string.InputCorrectShelfLife, Toast.LENGTH_SHORT).show()
                                Log.d("ListAdapter", "NumberFormatException")
                            }
                        }
                    }
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                }
                etShelfLife.tag = shelfLifeWatcher
                etShelfLife.addTextChangedListener(shelfLifeWatcher)
                etShelfLife.setText(itemBean.ShelfLife().toString())
                // The delete button leaves the account and its position in DataCenter for
                // ListDeleteConfirmationFragment, which reads them when its positive button is
                // pressed.
                item.findViewById<ImageButton>(R.id.ListBatsuButton).setOnClickListener {
                    dataCenter.listAccount = itemBean.Account()
                    dataCenter.listPosition = position
                    ListDeleteConfirmationFragment().show((dataCenter.listActivity as FragmentActivity).supportFragmentManager, "")
                }
                val cbDeletable: CheckBox = item.findViewById(R.id.CheckBoxDeletable)
                // setOnCheckedChangeListener replaces the listener for any account this recycled
                // row showed before, so that older account can't be written. The listener is set
                // before isChecked is assigned. If the recycled checkbox was in the other state,
                // that assignment runs the listener and writes the same value back.
                cbDeletable.setOnCheckedChangeListener { buttonView, isChecked ->
                    if (isChecked) {
                        databaseManager.replaceAccountDatabaseChecked(itemBean.Account(), databaseManager.DB_TRUE)
                        itemBean.Checked(true)
                    } else {
                        databaseManager.replaceAccountDatabaseChecked(itemBean.Account(), databaseManager.DB_FALSE)
                        itemBean.Checked(false)
                    }
                }
                cbDeletable.isChecked = itemBean.Checked()
            }
            return item
        }
    }

    /**
     * Holds one account row as shown in the list: account name, deletable flag and shelf life.
     * Each value has a getter and a setter of the same name, told apart by whether an argument is
     * passed. A new bean is unchecked, with shelf life 0 and an empty account.
     */
    class ItemBean {
        private var checked = false
        private var shelf_life = 0L
        private var account = ""

        fun Account(): String {
            return account
        }

        fun Account(account: String) {
            this.account = account
        }

        fun Checked(): Boolean {
            return checked
        }

        fun Checked(checked: Boolean) {
            this.checked = checked
        }

        fun ShelfLife(): Long {
            return shelf_life
        }

        fun ShelfLife(shelf_life: Long) {
            this.shelf_life = shelf_life
        }
    }

    /**
     * Asks before removing the account chosen by a row's delete button. On confirmation it reads
     * the account's stored token and invalidates it in AccountManager when it is neither null nor
     * empty. It then deletes the row, removes the entry at the saved position from mList and
     * refreshes the adapter. The saved position must still match mList, since removeAt uses it
     * directly.
     */
    class ListDeleteConfirmationFragment : DialogFragment() {
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val builder = AlertDialog.Builder(context!!)
            builder.setMessage(resources.getString(R.string.MessageDelete))
                .setPositiveButton(resources.getString(R.string.ButtonDeleteList),
                    { dialog, id ->
                        val dataCenter = DataCenter
                        var account: String? = dataCenter.listAccount
                        val databaseManager: DatabaseManager = DatabaseManager()
                        val am: AccountManager = AccountManager.get(dataCenter.listActivity)
                        var authToken: String? = null
                        var cursor: Cursor = databaseManager.queryAccountDatabase(account!!)
                        // If several rows match, the token of the last one is kept.
                        if (cursor.moveToFirst()) {
                            do {
                                authToken = cursor.getString(cursor.getColumnIndex("auth_token"))
                            } while (cursor.moveToNext())
                        }
                        cursor.close()
                        if (authToken != null && authToken != "") {
                            am.invalidateAuthToken("com.google", authToken)
                        }
                        databaseManager.deleteAccountDatabase(account)
                        var position: Int = dataCenter.listPosition
                        mList!!.removeAt(position)
                        myAdapter!!.notifyDataSetChanged()
                    })
                .setNegativeButton(resources.getString(R.string.ButtonCancel),
                    { dialog, id ->

                    })
            return builder.create()
        }
    }

    /**
     * Asks before deleting calendar events; confirming starts DeleteAsyncTask, and cancelling does
     * nothing.
     */
    class EventDeleteConfirmationFragment : DialogFragment() {
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val builder = AlertDialog.Builder(context!!)
            builder.setMessage(resources.getString(R.string.MessageDelete))
                .setPositiveButton(resources.getString(R.string.ButtonDeleteEvent),
                    { dialog, id ->
                        DeleteAsyncTask().execute()
                    })
                .setNegativeButton(resources.getString(R.string.ButtonCancel),
                    { dialog, id ->

                    })
            return builder.create()
        }
    }

    /**
     * Body of the deletion that runs on the worker thread. The handler is bound to the main looper
     * when the runnable is constructed. So the onPostExecute callback runs on the main thread once
     * deleteCalendarEvent returns, where views may be touched.
     */
    private class DeleteRunnable(val onPostExecute: () -> Unit) : Runnable {
        val handler = Handler(Looper.getMainLooper())

        override fun run() {
            // progressBar comes from the companion object and is set by
            // DeleteAsyncTask.onPreExecute when it creates a new snackbar. It is null when a
            // snackbar was already held and no deletion has made one yet; then no progress shows.
            CommonFunc().deleteCalendarEvent(DataCenter.listActivity as MainActivity, progressBar)

            handler.post {
                onPostExecute()
            }
        }
    }

    /**
     * Runs the calendar event deletion in AsyncTask order: onPreExecute on the calling main
     * thread, the deletion on a worker thread, then onPostExecute back on the main thread.
     * onPreExecute shows a snackbar with a horizontal progress bar if none is held and stores that
     * bar in the companion, where DeleteRunnable reads it. onPostExecute removes the snackbar.
     * notifyCalendarChange is called both before and after the deletion.
     */
    class DeleteAsyncTask {
        fun onPreExecute() {
            if (snackBar == null) {
                val dataCenter = DataCenter
                // The message is empty because the snackbar only carries the progress bar.
                snackBar = Snackbar.make(
                    dataCenter.listView!!, "",
                    Snackbar.LENGTH_INDEFINITE
                )
                val layout = snackBar!!.view as Snackbar.SnackbarLayout
                progressBar = ProgressBar(
                    dataCenter.listActivity, null,
                    android.R.attr.progressBarStyleHorizontal
                )
                layout.addView(progressBar)
                snackBar!!.show()
            }
            CommonFunc().notifyCalendarChange(DataCenter.listActivity as MainActivity)
        }

        fun execute() {
            onPreExecute()
            // Each call makes a new single-thread executor, so the deletion runs on its own worker
            // thread. shutdown lets that thread end once the deletion is done.
            val executor: ExecutorService = Executors.newSingleThreadExecutor()
            executor.submit(DeleteRunnable(this::onPostExecute))
            executor.shutdown()
        }

        fun onPostExecute() {
            CommonFunc().notifyCalendarChange(DataCenter.listActivity as MainActivity)
            if (snackBar != null) {
                if (snackBar!!.isShown) {
                    snackBar!!.dismiss()
                    snackBar = null
                }
            }
        }
    }
}
