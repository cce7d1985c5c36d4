/*
 * Keeps the inspection app's data in one SQLite file made of twelve tables, each with an "id"
 * autoincrement key. For each entity, a private values() maps the row object to ContentValues for
 * writing, and a lambda passed to rows() maps a cursor back into a row. The helpers add, change,
 * findId and rows do all table access. Inserts write the new id back into the row object, so later
 * update or link calls can use it. Session statistics are computed in SQL through aggregate, and
 * getInstance hands out one cached helper per application context.
 */
package com.zaltetro.crtm.inspeccion.db

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.zaltetro.bitsdk.dao.Tarjeta
import com.zaltetro.crtm.inspeccion.db.registers.ConfigurationRow
import com.zaltetro.crtm.inspeccion.db.registers.InspectionRow
import com.zaltetro.crtm.inspeccion.db.registers.OperatorRow
import com.zaltetro.crtm.inspeccion.db.registers.ProfileRow
import com.zaltetro.crtm.inspeccion.db.registers.SessionRow
import com.zaltetro.crtm.inspeccion.db.registers.SnapshotRow
import com.zaltetro.crtm.inspeccion.db.registers.TitleRow
import com.zaltetro.crtm.inspeccion.db.registers.TtpRow
import com.zaltetro.crtm.inspeccion.db.registers.UserRow
import com.zaltetro.crtm.inspeccion.db.schema.ConfigurationTable
import com.zaltetro.crtm.inspeccion.db.schema.InspectionTable
import com.zaltetro.crtm.inspeccion.db.schema.OperatorTable
import com.zaltetro.crtm.inspeccion.db.schema.ProfileTable
import com.zaltetro.crtm.inspeccion.db.schema.ResolutionTable
import com.zaltetro.crtm.inspeccion.db.schema.SessionTable
import com.zaltetro.crtm.inspeccion.db.schema.SnapshotTable
import com.zaltetro.crtm.inspeccion.db.schema.TemplateTable
import com.zaltetro.crtm.inspeccion.db.schema.TicketTable
import com.zaltetro.crtm.inspeccion.db.schema.TitleTable
import com.zaltetro.crtm.inspeccion.db.schema.TtpTable
import com.zaltetro.crtm.inspeccion.db.schema.UserTable
import com.zaltetro.crtm.inspeccion.db.util.InspectionType
import com.zaltetro.crtm.inspeccion.db.util.IrregularitySetType
import com.zaltetro.crtm.inspeccion.db.util.IrregularityType
import com.zaltetro.crtm.inspeccion.db.util.TtpType
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.info

/** Database of the application */
fun getDatabase(context: Context) = MyDatabaseOpenHelper.getInstance(context)

/** Database of the application */
@JvmName("getDatabaseOf")
fun Context.getDatabase() = MyDatabaseOpenHelper.getInstance(this)

/**
 * SQLite database of the application: operators, configuration, users, sessions, inspections and the cards read
 * (ttp, snapshot, title and profile).
 */
class MyDatabaseOpenHelper(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION),
    AnkoLogger {

    // Kept only so getInstance can tell, by identity, whether the cached helper was made for the
    // caller's application context.
    private val appContext: Context = context.applicationContext

    // Creates every table on first open. createTable adds the "id" key to each, so only data
    // columns are listed here. Epoch times, flags and links to other rows (session, user,
    // operator, snapshot, ttp) go in INTEGER columns, and coordinates and penalties in REAL. No
    // foreign-key constraints are declared.
    override fun onCreate(db: SQLiteDatabase) {
        info("Creating the database")
        db.createTable(OperatorTable.TABLE_NAME, OperatorTable.CRTM_ID to TEXT, OperatorTable.NAME to TEXT,
            OperatorTable.LEGEND to TEXT, OperatorTable.ALIAS to TEXT, OperatorTable.CIF to TEXT,
            OperatorTable.CCC to TEXT, OperatorTable.EMAIL to TEXT, OperatorTable.WEB to TEXT,
            OperatorTable.PHONE to TEXT, OperatorTable.ADDRESS to TEXT, OperatorTable.FREE_TEXT to TEXT)
        db.createTable(ConfigurationTable.TABLE_NAME, ConfigurationTable.NAME to TEXT,
            ConfigurationTable.OPERATOR to INTEGER, ConfigurationTable.VALUE to TEXT)
        db.createTable(UserTable.TABLE_NAME, UserTable.USER_NAME to TEXT, UserTable.NAME to TEXT,
            UserTable.DNE to TEXT, UserTable.OPERATOR to INTEGER)
        db.createTable(SessionTable.TABLE_NAME, SessionTable.USER to INTEGER, SessionTable.OPENED to INTEGER,
            SessionTable.CLOSED to INTEGER)
        db.createTable(InspectionTable.TABLE_NAME, InspectionTable.SESSION to INTEGER,
            InspectionTable.CREATED to INTEGER, InspectionTable.LATITUDE to REAL, InspectionTable.LONGITUDE to REAL,
            InspectionTable.LICENSE to TEXT, InspectionTable.LINE to TEXT, InspectionTable.STOP to TEXT,
            InspectionTable.RATE to TEXT, InspectionTable.VEHICLE to TEXT, InspectionTable.PASSENGERS to INTEGER,
            InspectionTable.OFFENDERS to INTEGER, InspectionTable.TYPE to TEXT, InspectionTable.COMMENT to TEXT,
            InspectionTable.IRREGULARITY to TEXT, InspectionTable.REASON to TEXT, InspectionTable.PENALTY to REAL,
            InspectionTable.PAID to INTEGER, InspectionTable.VENDING to INTEGER,
            InspectionTable.OPERATION_COUNTER to TEXT, InspectionTable.SENT to INTEGER,
            InspectionTable.SNAPSHOT to INTEGER)
        db.createTable(ResolutionTable.TABLE_NAME, ResolutionTable.INSPECTION to INTEGER,
            ResolutionTable.ACTION to TEXT, ResolutionTable.COMMENT to TEXT)
        db.createTable(TemplateTable.TABLE_NAME, TemplateTable.OPERATOR to INTEGER,
            TemplateTable.IRREGULARITY to TEXT, TemplateTable.CONTENT to TEXT)
        db.createTable(TicketTable.TABLE_NAME, TicketTable.TEMPLATE to INTEGER, TicketTable.RESOLUTION to INTEGER,
            TicketTable.PATH to TEXT)
        db.createTable(TtpTable.TABLE_NAME, TtpTable.CARD_NUMBER to TEXT, TtpTable.SERIAL_NUMBER to TEXT,
            TtpTable.COLLECTIVE to TEXT, TtpTable.START to INTEGER, TtpTable.END to INTEGER, TtpTable.TYPE to TEXT,
            TtpTable.LOCK to INTEGER)
        db.createTable(SnapshotTable.TABLE_NAME, SnapshotTable.CREATED to INTEGER, SnapshotTable.TTP to INTEGER)
        db.createTable(TitleTable.TABLE_NAME, TitleTable.ID_TITLE to TEXT, TitleTable.NAME to TEXT,
            TitleTable.PROFILE to TEXT, TitleTable.START_LOAD to INTEGER, TitleTable.END_LOAD to INTEGER,
            TitleTable.START_RELOAD to INTEGER, TitleTable.END_RELOAD to INTEGER,
            TitleTable.AVAILABLE_TRIPS to INTEGER, TitleTable.LOCK to INTEGER, TitleTable.FED_INDEX to INTEGER,
            TitleTable.SNAPSHOT to INTEGER, TitleTable.LAST_VALIDATION_PAY_POINT to TEXT,
            TitleTable.LAST_VALIDATION_DATE to INTEGER, TitleTable.OPERATORS to TEXT,
            TitleTable.LAST_VALIDATION_PASSENGERS to INTEGER, TitleTable.ENABLE_LOCK_UNLOCK to INTEGER)
        db.createTable(ProfileTable.TABLE_NAME, ProfileTable.NAME to TEXT, ProfileTable.START to INTEGER,
            ProfileTable.END to INTEGER, ProfileTable.SNAPSHOT to INTEGER)
    }

    // Upgrades run no statements, so the schema stays as onCreate made it.
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    // Operators

    /** Tells whether the operator is stored (by its CRTM id); when it is, the row takes the stored id */
    fun exist(operator: OperatorRow): Boolean =
        findId(OperatorTable.TABLE_NAME, "${OperatorTable.CRTM_ID} = ?", operator.crtmId)
            ?.also { operator.id = it } != null

    // The new id is written into the passed row, which is then returned; the id is 0 if the insert
    // failed (see add).
    fun insert(operator: OperatorRow) = operator.also { it.id = add(OperatorTable.TABLE_NAME, values(it)) }

    // Returns the count of rows changed. The row must carry an id set by insert or exist, or
    // nothing matches.
    fun update(operator: OperatorRow) = change(OperatorTable.TABLE_NAME, operator.id, values(operator))

    // Looks up by primary key. The !! calls throw if a required text column is NULL, while email,
    // web, free text, legend and CCC may be null.
    fun getOperator(id: Long): OperatorRow? =
        rows(OperatorTable.TABLE_NAME, "${OperatorTable.ID} = ?", id.toString()) {
            OperatorRow(it.text(OperatorTable.CRTM_ID)!!, it.text(OperatorTable.NAME)!!,
                it.text(OperatorTable.ALIAS)!!, it.text(OperatorTable.ADDRESS)!!, it.text(OperatorTable.PHONE)!!,
                it.text(OperatorTable.CIF)!!, it.text(OperatorTable.EMAIL), it.text(OperatorTable.WEB),
                it.number(OperatorTable.ID)!!, it.text(OperatorTable.FREE_TEXT), it.text(OperatorTable.LEGEND),
                it.text(OperatorTable.CCC))
        }.firstOrNull()

    // Leaves out the id, so an insert gets a fresh key and an update keeps the existing one.
    private fun values(operator: OperatorRow) = ContentValues().apply {
        put(OperatorTable.CRTM_ID, operator.crtmId)
        put(OperatorTable.NAME, operator.name)
        put(OperatorTable.ALIAS, operator.alias)
        put(OperatorTable.ADDRESS, operator.address)
        put(OperatorTable.PHONE, operator.phone)
        put(OperatorTable.CIF, operator.cif)
        put(OperatorTable.EMAIL, operator.email)
        put(OperatorTable.WEB, operator.web)
        put(OperatorTable.FREE_TEXT, operator.freeText)
        put(OperatorTable.LEGEND, operator.legend)
        put(OperatorTable.CCC, operator.ccc)
    }

    // Configuration

    /** Tells whether the operator's configuration value is stored; when it is, the row takes the stored id */
    fun exist(configuration: ConfigurationRow): Boolean =
        findId(ConfigurationTable.TABLE_NAME, CONFIGURATION_KEY, configuration.name, configuration.license.toString())
            ?.also { configuration.id = it } != null

    // Adds a new row. Together with exist and update it forms an insert-or-update pair keyed by
    // name and operator.
    fun insert(configuration: ConfigurationRow) =
        configuration.also { it.id = add(ConfigurationTable.TABLE_NAME, values(it)) }

    fun update(configuration: ConfigurationRow) =
        change(ConfigurationTable.TABLE_NAME, configuration.id, values(configuration))

    // A value is keyed by name plus operator id through CONFIGURATION_KEY. The name binds to the
    // first ? and operator.id, for example "3", to the second.
    fun getConfiguration(operator: OperatorRow, name: String): ConfigurationRow? =
        rows(ConfigurationTable.TABLE_NAME, CONFIGURATION_KEY, name, operator.id.toString()) {
            ConfigurationRow(it.text(ConfigurationTable.NAME)!!, it.text(ConfigurationTable.VALUE)!!,
                it.number(ConfigurationTable.OPERATOR)!!, it.number(ConfigurationTable.ID)!!)
        }.firstOrNull()

    // The row's license field fills the OPERATOR column, the same column that exist and
    // getConfiguration match against.
    private fun values(configuration: ConfigurationRow) = ContentValues().apply {
        put(ConfigurationTable.NAME, configuration.name)
        put(ConfigurationTable.VALUE, configuration.value)
        put(ConfigurationTable.OPERATOR, configuration.license)
    }

    // Users

    fun getUser(userName: String): UserRow? =
        rows(UserTable.TABLE_NAME, "${UserTable.USER_NAME} = ?", userName) {
            // Returns only the first match. If several rows share the user name, the one the query
            // returns first wins.
            UserRow(it.text(UserTable.USER_NAME)!!, it.text(UserTable.NAME)!!, it.text(UserTable.DNE)!!,
                it.number(UserTable.OPERATOR)!!, it.number(UserTable.ID)!!)
        }.firstOrNull()

    // Inserts without checking getUser, so a second call with the same user name adds another row.
    fun addUser(user: UserRow) = user.also { it.id = add(UserTable.TABLE_NAME, values(it)) }

    fun update(user: UserRow) = change(UserTable.TABLE_NAME, user.id, values(user))

    private fun values(user: UserRow) = ContentValues().apply {
        put(UserTable.USER_NAME, user.userName)
        put(UserTable.NAME, user.name)
        put(UserTable.DNE, user.dne)
        put(UserTable.OPERATOR, user.operator)
    }

    // Sessions

    fun addSession(session: SessionRow) = session.also { it.id = add(SessionTable.TABLE_NAME, values(it)) }

    // Closing is a full update: opened, closed and user are all written as the row holds them, so
    // the caller sets the closed time before calling.
    fun closeSession(session: SessionRow) = change(SessionTable.TABLE_NAME, session.id, values(session))

    /** Sessions of the user, the latest first */
    fun getSessions(user: UserRow): ArrayList<SessionRow> =
        rows(SessionTable.TABLE_NAME, "${SessionTable.USER} = ?", user.id.toString(),
            orderBy = "${SessionTable.OPENED} DESC, ${SessionTable.ID} DESC") {
            // Closed stays null for a session that is still open; SummaryAdapter shows that as the
            // opening text.
            SessionRow(it.number(SessionTable.OPENED)!!, it.number(SessionTable.CLOSED),
                it.number(SessionTable.USER)!!, it.number(SessionTable.ID)!!)
        }

    // A null closed time is stored as NULL, which number() reads back as null.
    private fun values(session: SessionRow) = ContentValues().apply {
        put(SessionTable.OPENED, session.opened)
        put(SessionTable.CLOSED, session.closed)
        put(SessionTable.USER, session.user)
    }

    // Inspections

    fun insert(inspection: InspectionRow) = inspection.also { it.id = add(InspectionTable.TABLE_NAME, values(it)) }

    // Unlike the other updates, returns the inspection itself rather than the count of rows
    // changed.
    fun update(inspection: InspectionRow) =
        inspection.also { change(InspectionTable.TABLE_NAME, it.id, values(it)) }

    // A null counter returns false without querying. Otherwise, any stored row with the same
    // operation counter counts as existing.
    fun existInspection(operationCounter: String?): Boolean =
        operationCounter != null &&
                findId(InspectionTable.TABLE_NAME, "${InspectionTable.OPERATION_COUNTER} = ?", operationCounter) != null

    /** Inspections of the session, in the order they were made */
    fun getInspections(session: SessionRow): ArrayList<InspectionRow> =
        rows(InspectionTable.TABLE_NAME, "${InspectionTable.SESSION} = ?", session.id.toString(),
            orderBy = InspectionTable.CREATED) {
            // Latitude, longitude and penalty are read with real(), which makes no null check,
            // while the snapshot link stays nullable through number().
            InspectionRow(it.number(InspectionTable.CREATED)!!, it.real(InspectionTable.LATITUDE),
                it.real(InspectionTable.LONGITUDE), it.text(InspectionTable.LICENSE)!!,
                it.text(InspectionTable.LINE)!!, it.text(InspectionTable.STOP)!!, it.text(InspectionTable.RATE)!!,
                it.text(InspectionTable.VEHICLE)!!, it.number(InspectionTable.PASSENGERS)!!.toInt(),
                it.number(InspectionTable.OFFENDERS)!!.toInt(), it.text(InspectionTable.TYPE)!!,
                it.text(InspectionTable.COMMENT), it.text(InspectionTable.IRREGULARITY)!!,
                it.text(InspectionTable.REASON)!!, it.real(InspectionTable.PENALTY),
                it.flag(InspectionTable.PAID), it.flag(InspectionTable.VENDING),
                it.text(InspectionTable.OPERATION_COUNTER), it.flag(InspectionTable.SENT),
                it.number(InspectionTable.SESSION)!!, it.number(InspectionTable.SNAPSHOT),
                it.number(InspectionTable.ID)!!)
        }

    /** Number of inspections of the session, of the type when given */
    fun getInspections(session: SessionRow, type: InspectionType?): Int =
        aggregate("COUNT(*)", session, type?.let { "${InspectionTable.TYPE} = '${it.name}'" }).toInt()

    /** Number of inspections stored */
    val inspections: Int
        // The JVM name avoids a clash between this property's default getter getInspections() and
        // the getInspections() function of the same signature below. It counts inspections across
        // all sessions, not just one.
        @JvmName("countInspections") get() =
            readableDatabase.rawQuery("SELECT COUNT(*) FROM ${InspectionTable.TABLE_NAME}", null)
                .use { it.moveToFirst(); it.getInt(0) }

    /** Number of inspections stored */
    fun getInspections(): Int = inspections

    /** Passengers inspected in the session, in inspections of the type when given */
    fun getPassengers(session: SessionRow, type: InspectionType? = null): Int =
        aggregate("TOTAL(${InspectionTable.PASSENGERS})", session,
            type?.let { "${InspectionTable.TYPE} = '${it.name}'" }).toInt()

    /** Inspections of the session with an irregularity, of the set when given */
    fun getIrregularities(session: SessionRow, set: IrregularitySetType? = null): Int =
        aggregate("COUNT(*)", session, IrregularityType.values()
            .filter { if (set == null) it.set != IrregularitySetType.NOT_AVAILABLE else it.set == set }
            .joinToString(prefix = "${InspectionTable.IRREGULARITY} IN (", postfix = ")") { "'${it.name}'" }).toInt()

    /** Euros of the session's penalties (half of the penalty when paid on the spot), paid or not when given */
    fun getPenalties(session: SessionRow, paid: Boolean? = null): Double =
        aggregate("TOTAL(CASE WHEN ${InspectionTable.PAID} THEN ${InspectionTable.PENALTY} / 2 " +
                "ELSE ${InspectionTable.PENALTY} END)", session,
            paid?.let { "${InspectionTable.PAID} = ${if (it) 1 else 0}" })

    // Runs one SELECT over the session's inspections, with the optional condition joined by AND
    // after the session filter. An aggregate always yields exactly one row, so moveToFirst and
    // column 0 are enough. The condition text is put into the SQL directly, and callers build it
    // only from enum names and the literals 1 and 0. SQLite's TOTAL gives 0.0 for a session with
    // no rows. For example, getPenalties over a paid penalty of 100 and an unpaid one of 60 sums
    // 50 + 60 = 110.
    private fun aggregate(expression: String, session: SessionRow, condition: String?): Double =
        readableDatabase.rawQuery("SELECT $expression FROM ${InspectionTable.TABLE_NAME} WHERE " +
                "${InspectionTable.SESSION} = ?" + (condition?.let { " AND $it" } ?: ""),
            arrayOf(session.id.toString())).use { it.moveToFirst(); it.getDouble(0) }

    // Type and irregularity are stored by enum name; these are the quoted names that
    // getIrregularities and the type filters compare against. paid, vending and sent are read back
    // through flag(), which is true only for a stored 1.
    private fun values(inspection: InspectionRow) = ContentValues().apply {
        put(InspectionTable.CREATED, inspection.created)
        put(InspectionTable.LATITUDE, inspection.latitude)
        put(InspectionTable.LONGITUDE, inspection.longitude)
        put(InspectionTable.LICENSE, inspection.license)
        put(InspectionTable.LINE, inspection.line)
        put(InspectionTable.STOP, inspection.stop)
        put(InspectionTable.RATE, inspection.rate)
        put(InspectionTable.VEHICLE, inspection.vehicle)
        put(InspectionTable.PASSENGERS, inspection.passengers)
        put(InspectionTable.OFFENDERS, inspection.offenders)
        put(InspectionTable.TYPE, inspection.type.name)
        put(InspectionTable.COMMENT, inspection.comment)
        put(InspectionTable.IRREGULARITY, inspection.irregularity.name)
        put(InspectionTable.REASON, inspection.reason)
        put(InspectionTable.PENALTY, inspection.penalty)
        put(InspectionTable.PAID, inspection.paid)
        put(InspectionTable.VENDING, inspection.vending)
        put(InspectionTable.OPERATION_COUNTER, inspection.operationCounter)
        put(InspectionTable.SENT, inspection.sent)
        put(InspectionTable.SESSION, inspection.session)
        put(InspectionTable.SNAPSHOT, inspection.snapshot)
    }

    // Cards (TTP) and their snapshots

    /** Stored row of the card, found by its chip number */
    fun select(card: Tarjeta): TtpRow? = ttp("${TtpTable.SERIAL_NUMBER} = ?", card.numChip)

    // Stores a card seen for the first time. Validity dates become epoch milliseconds, and a card
    // type that matches no TtpType falls back to NONE. Returns the row with its new id.
    fun insert(card: Tarjeta): TtpRow = TtpRow(card.cardNumber, card.numChip, card.fechaInicioValidez.time,
        card.fechaFinalValidez.time, TtpType.values().firstOrNull { it.type == card.tipoTarjeta } ?: TtpType.NONE,
        card.isBloqueada, collective = card.colectivoGrupo).also { it.id = add(TtpTable.TABLE_NAME, values(it)) }

    fun update(ttp: TtpRow) = change(TtpTable.TABLE_NAME, ttp.id, values(ttp))

    // A null id returns null without querying.
    fun getTtp(id: Long?): TtpRow? = id?.let { ttp("${TtpTable.ID} = ?", it.toString()) }

    // Shared by select and getTtp. The card number and collective may be null, but the serial
    // number, dates and type must be present.
    private fun ttp(selection: String, argument: String) = rows(TtpTable.TABLE_NAME, selection, argument) {
        TtpRow(it.text(TtpTable.CARD_NUMBER), it.text(TtpTable.SERIAL_NUMBER)!!, it.number(TtpTable.START)!!,
            it.number(TtpTable.END)!!, it.text(TtpTable.TYPE)!!, it.flag(TtpTable.LOCK), it.number(TtpTable.ID)!!,
            it.text(TtpTable.COLLECTIVE))
    }.firstOrNull()

    // The type is stored by enum name and handed back as text to TtpRow when read.
    private fun values(ttp: TtpRow) = ContentValues().apply {
        put(TtpTable.CARD_NUMBER, ttp.cardNumber)
        put(TtpTable.SERIAL_NUMBER, ttp.serialNumber)
        put(TtpTable.COLLECTIVE, ttp.collective)
        put(TtpTable.START, ttp.start)
        put(TtpTable.END, ttp.end)
        put(TtpTable.TYPE, ttp.type.name)
        put(TtpTable.LOCK, ttp.lock)
    }

    /** New snapshot (a reading) of the card */
    fun insert(ttp: TtpRow): SnapshotRow = SnapshotRow(ttp.id, System.currentTimeMillis()).also {
        // Each reading of a card gets its own snapshot row stamped with the current time. Titles
        // and profiles are stored against that snapshot's id, so they describe that one reading.
        it.id = add(SnapshotTable.TABLE_NAME, ContentValues().apply {
            put(SnapshotTable.TTP, it.ttp)
            put(SnapshotTable.CREATED, it.created)
        })
    }

    // A null id returns null without querying.
    fun getSnapshot(id: Long?): SnapshotRow? = id?.let {
        rows(SnapshotTable.TABLE_NAME, "${SnapshotTable.ID} = ?", it.toString()) { c ->
            SnapshotRow(c.number(SnapshotTable.TTP)!!, c.number(SnapshotTable.CREATED)!!, c.number(SnapshotTable.ID)!!)
        }.firstOrNull()
    }

    // Titles and profiles of a snapshot

    fun insert(title: TitleRow) = title.also { it.id = add(TitleTable.TABLE_NAME, values(it)) }

    fun update(title: TitleRow) = change(TitleTable.TABLE_NAME, title.id, values(title))

    // Titles of one snapshot, in the order the query returns them. Load and reload dates,
    // last-validation fields and operators may be null; available trips and fed index must be
    // present.
    fun getTitles(snapshot: Long): ArrayList<TitleRow> =
        rows(TitleTable.TABLE_NAME, "${TitleTable.SNAPSHOT} = ?", snapshot.toString()) {
            TitleRow(it.text(TitleTable.ID_TITLE)!!, it.text(TitleTable.NAME)!!, it.text(TitleTable.PROFILE)!!,
                it.number(TitleTable.START_LOAD), it.number(TitleTable.END_LOAD), it.number(TitleTable.START_RELOAD),
                it.number(TitleTable.END_RELOAD), it.number(TitleTable.AVAILABLE_TRIPS)!!.toInt(),
                it.flag(TitleTable.LOCK), it.number(TitleTable.FED_INDEX)!!.toInt(), it.number(TitleTable.SNAPSHOT)!!,
                it.number(TitleTable.ID)!!, it.text(TitleTable.LAST_VALIDATION_PAY_POINT),
                it.number(TitleTable.LAST_VALIDATION_DATE), it.text(TitleTable.OPERATORS),
                it.number(TitleTable.LAST_VALIDATION_PASSENGERS)?.toInt(), it.flag(TitleTable.ENABLE_LOCK_UNLOCK))
        }

    // Nullable fields such as the last-validation date and passengers are put as they are, so a
    // null is stored as NULL.
    private fun values(title: TitleRow) = ContentValues().apply {
        put(TitleTable.ID_TITLE, title.idTitulo)
        put(TitleTable.NAME, title.name)
        put(TitleTable.PROFILE, title.profile)
        put(TitleTable.START_LOAD, title.startLoad)
        put(TitleTable.END_LOAD, title.endLoad)
        put(TitleTable.START_RELOAD, title.startReload)
        put(TitleTable.END_RELOAD, title.endReload)
        put(TitleTable.AVAILABLE_TRIPS, title.availableTrips)
        put(TitleTable.LOCK, title.lock)
        put(TitleTable.FED_INDEX, title.fedIndex)
        put(TitleTable.SNAPSHOT, title.snapshot)
        put(TitleTable.LAST_VALIDATION_PAY_POINT, title.paypoint)
        put(TitleTable.LAST_VALIDATION_DATE, title.validation)
        put(TitleTable.OPERATORS, title.operators)
        put(TitleTable.LAST_VALIDATION_PASSENGERS, title.validationPassengers)
        put(TitleTable.ENABLE_LOCK_UNLOCK, title.enableLockUnlock)
    }

    // There is no update for profiles; each snapshot gets its own inserted set.
    fun insert(profile: ProfileRow) = profile.also {
        it.id = add(ProfileTable.TABLE_NAME, ContentValues().apply {
            put(ProfileTable.NAME, profile.name)
            put(ProfileTable.START, profile.start)
            put(ProfileTable.END, profile.end)
            put(ProfileTable.SNAPSHOT, profile.snapshot)
        })
    }

    // Start and end must be present; a NULL in either throws when the row is read.
    fun getProfiles(snapshot: Long): ArrayList<ProfileRow> =
        rows(ProfileTable.TABLE_NAME, "${ProfileTable.SNAPSHOT} = ?", snapshot.toString()) {
            ProfileRow(it.text(ProfileTable.NAME)!!, it.number(ProfileTable.START)!!, it.number(ProfileTable.END)!!,
                it.number(ProfileTable.SNAPSHOT)!!, it.number(ProfileTable.ID)!!)
        }

    // Plumbing

    /** Inserts the values and returns the new id, or 0 when the insert fails */
    private fun add(table: String, values: ContentValues): Long =
        writableDatabase.insert(table, null, values).coerceAtLeast(0).also { info("Inserted in $table: $it") }

    // Matches on the "id" column that createTable adds to every table. Returns the number of rows
    // changed, which is 0 when the id is unknown.
    private fun change(table: String, id: Long, values: ContentValues) =
        writableDatabase.update(table, values, "id = ?", arrayOf(id.toString()))

    // Returns the id of the first matching row, or null when no row matches.
    private fun findId(table: String, selection: String, vararg arguments: String): Long? =
        rows(table, selection, *arguments) { it.number("id") }.firstOrNull()

    // Queries all columns, binding the arguments to the ? marks in order, and maps each cursor
    // position through row. The cursor is closed through use even if row throws. No match gives an
    // empty list, which the single-row lookups turn into null with firstOrNull.
    private fun <T> rows(table: String, selection: String, vararg arguments: String, orderBy: String? = null,
                         row: (Cursor) -> T): ArrayList<T> =
        readableDatabase.query(table, null, selection, arrayOf(*arguments), null, null, orderBy).use { cursor ->
            ArrayList<T>().also { while (cursor.moveToNext()) it.add(row(cursor)) }
        }

    // A NULL column comes back as null; callers turn that into an exception with !! for required
    // columns.
    private fun Cursor.text(column: String): String? = getString(getColumnIndexOrThrow(column))

    // Checks isNull first so that a NULL column gives null rather than a number, which keeps
    // optional links and dates nullable.
    private fun Cursor.number(column: String): Long? =
        getColumnIndexOrThrow(column).let { if (isNull(it)) null else getLong(it) }

    // Unlike number(), this makes no null check.
    private fun Cursor.real(column: String): Double = getDouble(getColumnIndexOrThrow(column))

    // True only for a stored 1; both 0 and NULL give false.
    private fun Cursor.flag(column: String): Boolean = number(column) == 1L

    // Quotes the table and column names and always puts the id key first. IF NOT EXISTS makes a
    // call on an existing table do nothing. For example, createTable("t", "a" to TEXT) runs CREATE
    // TABLE IF NOT EXISTS "t" ("id" INTEGER PRIMARY KEY AUTOINCREMENT, "a" TEXT).
    private fun SQLiteDatabase.createTable(name: String, vararg columns: Pair<String, String>) =
        execSQL("CREATE TABLE IF NOT EXISTS \"$name\" (\"id\" INTEGER PRIMARY KEY AUTOINCREMENT, " +
                columns.joinToString { "\"${it.first}\" ${it.second}" } + ")")

    companion object {
        private const val DATABASE_NAME = "crtm_inspeccion.db"
        private const val DATABASE_VERSION = 1
        private const val TEXT = "TEXT"
        private const val INTEGER = "INTEGER"
        private const val REAL = "REAL"
        // Selection shared by exist and getConfiguration: the name binds first, then the operator
        // id.
        private const val CONFIGURATION_KEY = "${ConfigurationTable.NAME} = ? AND ${ConfigurationTable.OPERATOR} = ?"

        // Cached helper; it is read and replaced only inside the synchronized getInstance.
        private var instance: MyDatabaseOpenHelper? = null

        /** The database of the application (one helper per application context) */
        @Synchronized
        fun getInstance(context: Context): MyDatabaseOpenHelper =
            instance?.takeIf { it.appContext === context.applicationContext }
                ?: MyDatabaseOpenHelper(context.applicationContext).also { instance = it }
    }
}
