/*
 * Wraps a single SQLite table of accounts, where each row holds an account name, a checked flag, a
 * shelf-life value and an auth token. The open database handle and the lock object live in the
 * companion, so every DatabaseManager instance shares them. openDatabaseAll must run before the
 * other methods, because each of them dereferences the handle with !!. Every read and write runs
 * inside synchronized on the shared lock, and reads return a Cursor that the caller must close.
 * Lookups, updates and deletes select rows by the account column, which has no unique constraint.
 */
package com.obvenia.uchida001tmhr.gcdelete2

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class DatabaseManager {

    /**
     * These are the values stored in the checked column; CommonFunc compares a row's checked value
     * with DB_TRUE.
     */
    val DB_TRUE = 0x1L
    val DB_FALSE = 0x0L

    companion object {
        /**
         * Null until openDatabaseAll is called; openAccountDatabase sets it.
         */
        var mydb_accout_database :SQLiteDatabase? = null
        var sync_accout_database = Object()
    }

    /**
     * This file name and version 1 are passed to the open helper, which creates the table on first
     * open.
     */
    private val dbAccountDatabase = "account_database_001.db"
    private val dbVersionAccountDatabase = 1
    val dbAccountDatabaseName = "account_database"

    private val createTableAccountDatabase = ("create table " + dbAccountDatabaseName +
            " ( _id integer primary key autoincrement, "
            + "account text, "
            + "checked integer, "
            + "shelf_life integer, "
            + "auth_token text "
            + " );")

    /**
     * Throws NullPointerException if the database has not been opened yet.
     */
    fun getAccountDatabase(): SQLiteDatabase {
        return mydb_accout_database!!
    }

    private fun openAccountDatabase(context: Context): SQLiteDatabase {
        // Each call builds a new helper and replaces the shared handle; writableDatabase runs
        // onCreate when the database file does not exist yet.
        mydb_accout_database = MySQLiteOpenHelperAccountDatabase(context).writableDatabase
        return mydb_accout_database!!
    }

    fun insertAccountDatabase(account:String, checked:Long, shelf_life:Long, auth_token:String): Long {
        val dbValues = ContentValues()
        dbValues.put("account", account)
        dbValues.put("checked", checked)
        dbValues.put("shelf_life", shelf_life)
        dbValues.put("auth_token", auth_token)
        synchronized(sync_accout_database) {
            // Returns the new row id, or -1 when SQLite rejects the insert.
            return mydb_accout_database!!.insert(dbAccountDatabaseName, null, dbValues)
        }
    }

    //データベースを全件読み込みdb.queryで最後null, null, nullの意味が不明
    fun queryAccountDatabase(): Cursor {
        val columns =
            arrayOf("_id", "account", "checked", "shelf_life", "auth_token")
        // The lock covers only issuing the query; the rows are read later through the returned
        // Cursor, outside the lock.
        synchronized(sync_accout_database) {
            // The null arguments after the columns are selection, selection arguments, group by
            // and having; rows come back sorted by account, and the final null sets no limit.
            return mydb_accout_database!!.query(
                dbAccountDatabaseName, columns,
                null, null, null, null, "account ASC", null
            )
        }
    }

    //指定したアカウントのデータベースを読み込む
    fun queryAccountDatabase(account: String): Cursor {
        val columns =
            arrayOf("_id", "account", "checked", "shelf_life", "auth_token")
        val where = "account=?"
        synchronized(sync_accout_database) {
            return mydb_accout_database!!.query(
                dbAccountDatabaseName, columns,
                where, arrayOf(account), null, null, "account ASC", null
            )
        }
    }

    //指定したアカウントのデータベースを削除
    fun deleteAccountDatabase(account: String) {
        val where = "account=?"
        synchronized(sync_accout_database) {
            // Removes every row with this account name; an unknown name removes nothing.
            mydb_accout_database!!.delete(dbAccountDatabaseName, where, arrayOf(account))
        }
    }

    //指定したアカウントのshelf_lifeを変更
    fun replaceAccountDatabaseShelfLife(account: String, shelf_life: Long) {
        val where = "account=?"
        val dbValues = ContentValues()
        dbValues.put("shelf_life", shelf_life)
        synchronized(sync_accout_database) {
            // Updates every row with this account name, and the count of changed rows is ignored,
            // so an unknown account passes silently.
            mydb_accout_database!!.update(
                dbAccountDatabaseName, dbValues,
                where, arrayOf(account)
            )
        }
    }

    //指定したアカウントのCheckedを変更
    fun replaceAccountDatabaseChecked(account: String, checked: Long) {
        val where = "account=?"
        val dbValues = ContentValues()
        dbValues.put("checked", checked)
        synchronized(sync_accout_database) {
            mydb_accout_database!!.update(
                dbAccountDatabaseName, dbValues,
                where, arrayOf(account)
            )
        }
    }

    //指定したアカウントのAuthTokenを変更
    fun replaceAccountDatabaseAuthToken(account: String, auth_token: String) {
        val where = "account=?"
        val dbValues = ContentValues()
        dbValues.put("auth_token", auth_token)
        synchronized(sync_accout_database) {
            mydb_accout_database!!.update(
                dbAccountDatabaseName, dbValues,
                where, arrayOf(account)
            )
        }
    }

    //データベースを開く
    fun openDatabaseAll(context: Context) {
        openAccountDatabase(context)
    }

    //アカウントデータベース
    private inner class MySQLiteOpenHelperAccountDatabase(c: Context) :
        SQLiteOpenHelper(c, dbAccountDatabase, null, dbVersionAccountDatabase) {

        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(createTableAccountDatabase)
        }

        /**
         * Empty, so raising dbVersionAccountDatabase would leave the existing table unchanged.
         */
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    }
}
