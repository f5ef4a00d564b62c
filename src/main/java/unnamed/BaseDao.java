/*
 * Maps an entity class onto one SQLite table by reflection. The constructor opens the database
 * through a DatabaseHelper, then collects the non-final field names of the class and its
 * superclasses, sorts them and keeps those without "$" or a "__" prefix as the column list,
 * caching each Field and its type. Writes copy field values into ContentValues through putValues
 * and putValue. Reads create instances by their no-argument constructor and set fields through
 * fillFromCursor and readValue. Subclasses supply the create SQL and may override the id and sort
 * columns, migrations and the hooks run around insert, update, delete and load.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Every load path creates entities through entityClass.newInstance, so E needs an accessible
 * no-argument constructor.
 */
public abstract class BaseDao<E extends Entity>{

	// logging
	final static String logTag = BaseDao.class.getSimpleName();

	// tables
	protected SQLiteDatabase database;
	String tableName;
	private DatabaseHelper helper;
	/**
	 * Static and shared by every DAO instance: each constructor adds its table name, and a
	 * repeated name stays a single entry.
	 */
	public static final Set<String> tables = new HashSet<String>();

	// reflection
	private final Map<String, Field> fields;
	/**
	 * Has the same keys as fields, and neither map has an entry for "_id", so putValues and
	 * fillFromCursor skip that column.
	 */
	private final Map<String, Class<?>> fieldTypes;

	// entity
	protected final String[] columns; // The column names for the table
	private final Class<E> entityClass; // The entity type
	Context context;
	boolean debug;



	/**
	 * The table name is also the database name handed to DatabaseHelper, so each DAO opens its own
	 * database.
	 */
	protected BaseDao(Context ctx, String database, String table, int version,
			Class<E> cls) {
		this.tableName = table;
		this.entityClass = cls;
		// True only for debuggable builds, and it gates every Log.d call in this class.
		debug = (0 != (ctx.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
		this.context = ctx;

		if (this.database == null) {
			helper = new DatabaseHelper(this, ctx, this.tableName, version);
			// getWritableDatabase may call back into create or upgrade before it returns, and both
			// rely on tableName and helper, which are assigned above. The columns are not built
			// yet at that point.
			this.database = helper.getWritableDatabase();
			tables.add(this.tableName);
		}

		// When a subclass overrides the id column, a field named "_id" is left out of the columns.
		boolean hasId = getIdColumn().equals("_id");
		// Build up our columns for the entity class using reflection and sort
		// them.
		List<String> orderedFieldNames = new ArrayList<String>();
		orderedFieldNames = collectColumnNames(orderedFieldNames, cls);
		// Sorting makes the column order independent of reflection order, so fields name, _id and
		// age become [_id, age, name].
		Collections.sort(orderedFieldNames);

		// we have to make sure that we don't include any synthetic fields in
		// the columns
		int illegalCount = 0;
		for (String field : orderedFieldNames) {
			// This counting pass lets columns be sized exactly. Names that begin with "__" or
			// contain "$" are excluded here and in the loop below.
			if (field.startsWith("__") || field.startsWith("$")
					|| field.contains("$"))
				illegalCount++;
		}
		// create new columns without the illegal fields
		if (hasId) {
			columns = new String[orderedFieldNames.size() - illegalCount];
		} else {
			// Without "_id" as the id column, one more slot is dropped for the "_id" name that the
			// loop skips. For example, names [_id, name, uid] with no excluded names give a length
			// of 2.
			columns = new String[orderedFieldNames.size() - 1 - illegalCount];
		}

		// a field catalogue
		fields = new HashMap<String, Field>();
		fieldTypes = new HashMap<String, Class<?>>();

		int i = 0;
		for (String name : orderedFieldNames) {

			if (!hasId) {
				if (name.equals("_id"))
					continue;
			}

			if (name.startsWith("__") || name.startsWith("$")
					|| name.contains("$"))
				continue;

			if (debug)
				Log.d(logTag, "Adding Column: " + name + " to " + tableName);
			// i advances only for kept names, so columns has no gaps.
			columns[i] = name;
			// increment
			i++;

			// "_id" gets no Field, so putValues never writes it, leaving the database to assign
			// it. Loads set it through setId instead.
			if (!"_id".equals(name)) {
				try {
					Field field = findField(cls, name);
					if (field != null) {						
						// Accessibility is set once here so that later reads and writes of private
						// fields in putValues and fillFromCursor work.
						field.setAccessible(true);
						fields.put(name, field);
						fieldTypes.put(name, field.getType());
					} else {
						Log.e("ZDRIVE", "Unable to find declared field.");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Recurses to the root class first, so superclass fields are added before subclass fields.
	 * Only final fields are skipped, so static non-final fields are included.
	 */
	private List<String> collectColumnNames(List<String> result, Class<?> cls) {

		if (cls.getSuperclass() != null) {
			result = collectColumnNames(result, cls.getSuperclass());
		}

		for (Field field : cls.getDeclaredFields()) {
			if (!Modifier.isFinal(field.getModifiers())) {
				result.add(field.getName());
			}
		}
		return result;
	}

	public long insert(E entity) {

		ContentValues initialValues = new ContentValues();

		beforeInsert(entity);

		putValues(entity, initialValues);

		// SQLiteDatabase.insert returns -1 when the row cannot be inserted. That value is still
		// passed to setId and returned.
		long id = database.insert(tableName, null, initialValues);
		entity.setId(id);

		afterInsert(entity);

		if (debug)
			Log.d(logTag, "saved: " + id);

		return id;
	}

	/**
	 * All saves share one transaction: an exception thrown by any save skips
	 * setTransactionSuccessful, so the whole batch is rolled back. Each save does a lookup and
	 * then an insert or an update.
	 */
	public void saveAll(List<E> objects) {
		database.beginTransaction();
		try {
			for (E e : objects) {
				this.save(e);
			}
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}

	public boolean update(E entity) {

		boolean result = false;
		ContentValues initialValues = new ContentValues();

		beforeUpdate(entity);

		putValues(entity, initialValues);

		// Matches on the id column, with the id bound as a string argument. The result is true
		// when at least one row changed, and afterUpdate runs either way.
		int i = database.update(tableName, initialValues, getIdColumn()
				+ " = ?",
				new String[] { String.valueOf(getEntityId(entity)) });
		if (i > 0) {
			result = true;
		}

		afterUpdate(entity);

		if (debug)
			Log.d(logTag, "updated: " + entity.getId());

		return result;

	}

	/**
	 * Picks insert or update by whether findById finds a row. It returns the same entity, whose id
	 * insert has set if a row was inserted.
	 */
	public E save(E entity) {
		Serializable entityId = getEntityId(entity);
		E ent = findById(entityId);
		if (ent == null) {
			insert(entity);
		} else {
			update(entity);
		}

		return entity;
	}

	public boolean delete(E entity) {
		boolean result = false;

		// afterDelete runs even when no row matched.
		int i = database.delete(this.tableName, getIdColumn() + " = ?",
				new String[] { String.valueOf(getEntityId(entity)) });
		if (i > 0) {
			result = true;
		}

		afterDelete(entity);

		if (debug)
			Log.d(logTag, "deleted: " + entity.getId());

		return result;

	}

	/**
	 * Loads the entity first so that delete and afterDelete receive a full object. An unknown id
	 * returns false without running any hook.
	 */
	public boolean deleteById(Serializable id) {
		boolean result = false;
		E entity = findById(id);
		if (entity != null) {
			if (debug)
				Log.d(logTag, "deleting: " + id);
			result = delete(entity);
		}

		return result;

	}

	public E findById(Serializable id) {

		E entity = queryOne(id, columns);
		return entity;

	}

	/**
	 * Only the first row is used. Its id comes from column 0 of the projection, which is the first
	 * sorted column. "_id" sorts before lowercase names, but an uppercase name such as "Name"
	 * sorts before "_id" and would become column 0.
	 */
	protected E queryOne(Serializable id, String[] columns) {

		// select one
		Cursor cursor = null;
		E result = null;
		try {
			cursor = database.query(this.tableName, columns, getIdColumn()
					+ " = ?", new String[] { String.valueOf(id) }, null, null,
					getSortColumn());

			// No matching row or a failed instantiation both lead to a null result.
			if (cursor.getCount() > 0) {

				result = entityClass.newInstance();

				cursor.moveToFirst();
				result.setId(cursor.getString(0));
				fillFromCursor(result, cursor);
				onLoaded(result, columns);
			}

		} catch (IllegalAccessException e) {
			Log.e(logTag, "Unable to create instance of class: "
					+ entityClass.getSimpleName(), e);
		} catch (InstantiationException i) {
			Log.e(logTag, "Unable to create instance of class: "
					+ entityClass.getSimpleName(), i);
		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}

		return result;

	}

	public List<E> findByIds(Serializable[] ids) {
		List<E> entities = queryByIds(ids, columns);
		return entities;
	}

	/**
	 * Queries at most 896 ids per statement. For example, 2000 ids run as batches of 896, 896 and
	 * 208. Results are concatenated in batch order, each batch sorted by the sort column, and an
	 * empty array runs no query and returns an empty list.
	 */
	public List<E> queryByIds(Serializable[] ids, String[] columns) {
		// construct an in-based query, in batches of 896 ids
		List<E> results = new ArrayList<E>();
		List<Serializable> idAsList = Arrays.asList(ids);
		for (int i = 0; i < ids.length; i += 896) {
			List<Serializable> subIds = idAsList.subList(i,
					Math.min(i + 896, ids.length));
			String[] tokens = new String[subIds.size()];
			Arrays.fill(tokens, "?");
			String[] sIds = new String[subIds.size()];
			for (int s = 0; s < subIds.size(); s++) {
				sIds[s] = String.valueOf(subIds.get(s));
			}
			List<E> c = queryCursor(columns, false, getIdColumn() + " in ("
					+ TextUtils.join(",", tokens) + ")", sIds, null, null,
					getSortColumn(), null);
			results.addAll(c);
		}
		return results;
	}

	public List<E> findAll() {
		List<E> entities = queryAll(database, columns);
		return entities;
	}

	public List<E> queryAll(SQLiteDatabase db, String[] columns) {
		return queryCursor(columns, false, null, null, null, null,
				getSortColumn(), null);
	}

	public List<E> queryWhere(String where, String[] args) {
		// Uses DISTINCT with no ORDER BY, so the row order is left to SQLite.
		return queryCursor(columns, true, where, args, null, null, null, null);
	}

	public List<E> queryFiltered(boolean distinct, String constraints,
			String[] args, String orderBy, String limit) {
		return queryCursor(columns, distinct, constraints, args, null, null,
				orderBy, limit);
	}

	public List<E> queryFiltered(boolean distinct, String constraints,
			String[] args, String groupBy, String having, String limit) {
		// Fills the ORDER BY of the seven-argument overload with getSortColumn.
		return queryFiltered(distinct, constraints, args, groupBy, having,
				getSortColumn(), limit);
	}

	public List<E> queryFiltered(boolean distinct, String constraints,
			String[] args, String groupBy, String having, String orderBy,
			String limit) {
		return queryCursor(columns, distinct, constraints, args, groupBy,
				having, orderBy, limit);
	}

	public List<E> queryCursor(String[] columns, boolean distinct,
			String constraints, String[] args, String groupBy, String having,
			String orderBy, String limit) {
		// constraints, groupBy, having, orderBy and limit go into the SQL as raw text, and only
		// args are bound to "?" placeholders.
		Cursor c = database.query(distinct, tableName, columns, constraints,
				args, groupBy, having, orderBy, limit);
		return cursorToList(c);
	}

	private List<E> cursorToList(Cursor cursor) {
		// An empty cursor yields Collections.emptyList(), which is immutable, so callers must copy
		// it before adding to it.
		List<E> result = Collections.emptyList();
		int itemCount = 0;

		try {
			itemCount = cursor.getCount();

			if (itemCount > 0) {
				result = new ArrayList<E>(itemCount);

				cursor.moveToFirst();
				for (int i = 0; i < itemCount; i++) {
					E entity = newInstance();
					// As in queryOne, the id is read from column 0 of the cursor. onLoaded
					// receives the cursor's actual column names rather than the requested ones.
					entity.setId(cursor.getString(0));
					fillFromCursor(entity, cursor);
					onLoaded(entity, cursor.getColumnNames());
					result.add(entity);
					cursor.moveToNext();
				}
			}
		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}

		return result;
	}

	private E newInstance() {
		E result = null;
		try {
			result = entityClass.newInstance();
		} catch (IllegalAccessException e) {
			Log.e(logTag, "Unable to create instance of class: "
					+ entityClass.getSimpleName(), e);
		} catch (InstantiationException i) {
			Log.e(logTag, "Unable to create instance of class: "
					+ entityClass.getSimpleName(), i);
		}

		return result;
	}

	/**
	 * Return the name of the column to sort on. By default will return the ID
	 * column.
	 * 
	 * @return a String representation of the column to sort on.
	 */
	protected String getSortColumn() {
		return getIdColumn();
	}

	/**
	 * Get the name of the column representing the primary key of the entity.
	 * 
	 * @return a String representation of the column name for the primary key in
	 *         the table.
	 */
	protected String getIdColumn() {
		return "_id";
	}

	/**
	 * Return the value of the entities primary key.
	 */
	protected Serializable getEntityId(E entity) {
		return entity.getId();

	}

	protected abstract String getCreateSql();

	protected SparseArray<List<String>> getMigrations() {
		// override this to provide migrations for versions which is a
		// SparseArray<List<String>>, with List<String> being the queries to be
		// executed for that particular version
		return null;
	}

	protected void beforeInsert(E entity) {
	}

	protected void afterInsert(E entity) {
	}

	protected void beforeUpdate(E entity) {
	}

	protected void afterUpdate(E entity) {
	}

	protected void afterDelete(E entity) {
	}

	protected void onLoaded(E entity, String[] columnNames) {
	}

	/**
	 * Returns null for an empty list.
	 */
	protected E first(List<E> items) {
		if (items.isEmpty()) {
			return null;
		}
		return items.get(0);
	}

	/**
	 * Null field values are skipped, so an update leaves those columns unchanged instead of
	 * writing NULL. A failure on one column is printed and the loop carries on.
	 */
	protected void putValues(E entity, ContentValues values) {

		// The "_id" column has no field entry, so it is left to the database.
		for (int i = 0; i < columns.length; i++) {
			String column = columns[i];
			Field field;
			try {
				field = fields.get(column);
				if (field != null) {
					Object val = field.get(entity);
					if (val != null) {
						putValue(column, i, val, values);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}

	@SuppressWarnings("unchecked")
	protected void putValue(String column, int position, Object o,
			ContentValues values) {

		// The declared field type picks the branch, not the runtime class of o. Enums are stored
		// by name(), and unsupported types such as a Date field are logged and left out of values.
		final Class<?> type = fieldTypes.get(column);

		if (type.equals(String.class))
			values.put(column, (String) o);
		else if (type.equals(Integer.TYPE) || type.equals(Integer.class))
			values.put(column, (Integer) o);
		else if (type.equals(Long.TYPE) || type.equals(Long.class))
			values.put(column, (Long) o);
		else if (type.equals(Boolean.TYPE) || type.equals(Boolean.class))
			values.put(column, (Boolean) o);
		else if (type.equals(Double.TYPE) || type.equals(Double.class))
			values.put(column, (Double) o);
		else if (type.equals(byte[].class))
			values.put(column, (byte[]) o);
		else if (type.equals(Byte.TYPE) || type.equals(Byte.class)) {
			values.put(column, (Byte) o);
		} else if (type.equals(Float.TYPE) || type.equals(Float.class)) {
			values.put(column, (Float) o);
		} else if (type.equals(Short.TYPE) || type.equals(Short.class)) {
			values.put(column, (Short) o);
		} else if (type.isEnum()) {
			values.put(column, ((Enum<?>) o).name());
		} else {
			Log.e(logTag, "Unable to determine type for value: " + o
					+ " of column: " + column);
		}
	}

	/**
	 * Columns absent from the cursor, where getColumnIndex returns -1, are skipped, so a narrower
	 * projection leaves the other fields at their defaults. A null from readValue leaves the field
	 * unchanged.
	 */
	protected void fillFromCursor(E entity, Cursor cursor) {
		for (String column : columns) {
			int position = cursor.getColumnIndex(column);
			if (position != -1) {
				try {
					Field field = fields.get(column);
					if (field != null) {
						Object value = readValue(column, position, cursor);
						if (value != null)
							field.set(entity, value);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

	}

	protected Object readValue(String column, int position, Cursor cursor) {

		final Class<?> type = fieldTypes.get(column);

		try {			

			// Booleans are read as integers and are true only for 1, so a stored 2 reads as false.
			// Enum.valueOf throws for an unknown name, and that is caught below and turns into
			// null.
			if (type.equals(String.class))
				return cursor.getString(position);
			else if (type.equals(Integer.TYPE) || type.equals(Integer.class))
				return cursor.getInt(position);
			else if (type.equals(Long.TYPE) || type.equals(Long.class))
				return cursor.getLong(position);
			else if (type.equals(Boolean.TYPE) || type.equals(Boolean.class))
				return cursor.getInt(position) == 1;
			else if (type.equals(Double.TYPE) || type.equals(Double.class))
				return cursor.getDouble(position);
			else if (type.equals(byte[].class))
				return cursor.getBlob(position);
			else if (type.equals(Byte.TYPE) || type.equals(Byte.class))
				return (byte) cursor.getInt(position);
			else if (type.equals(Float.TYPE) || type.equals(Float.class))
				return cursor.getFloat(position);
			else if (type.equals(Short.TYPE) || type.equals(Short.class))
				return cursor.getShort(position);
			else if (type.isEnum()) {
				String s = cursor.getString(position);
				return s == null ? null : Enum.valueOf((Class<Enum>) type, s);
			} else {
				Log.e(logTag, "Unable to determine type for field: " + column);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * With no migrations, the table is dropped and recreated, which loses every row.
	 */
	protected void upgrade(Context context, SQLiteDatabase db, int oldVersion,
			int newVersion) {
		if (getMigrations() != null) {
			// The range excludes the old version. Upgrading from 2 to 4 runs the lists keyed 3 and 4,
			// each in its own transaction. A failing statement rolls back that version's list and
			// stops the later ones. getMigrations is called on every pass, so an override should
			// return the same data each time.
			for (int i = oldVersion + 1; i <= newVersion; i++) {
				List<String> migration = getMigrations().get(i);
				if (migration != null) {
					db.beginTransaction();
					try {
						for (String string : migration) {
							db.execSQL(string);
						}
						db.setTransactionSuccessful();
					} finally {
						db.endTransaction();
					}
				}
			}
		} else {

			// drop the old table
			db.execSQL("DROP TABLE IF EXISTS " + tableName);

			// helper.onCreate calls create and logs any SQLException instead of rethrowing it.
			helper.onCreate(db);
		}
	}

	/**
	 * Runs the subclass's SQL when the helper creates the database.
	 */
	protected void create(SQLiteDatabase db) {
		db.execSQL(getCreateSql());
	}

	/**
	 * Return a field with the supplied name, traverse the hierarchy if the
	 * current cls does not contain the declared field.
	 * 
	 * @param cls
	 *            - the class to inspect for the field with the supplied name.
	 * @param name
	 *            - the name of the field to retrieve
	 * @return the field, or null if it could not be found.
	 */
	private static Field findField(Class<?> cls, String name) {

		// On a miss it moves to the superclass and keeps searching unless that class has no parent
		// or its parent is BaseDao. For Child extending Parent extending Object, a field declared
		// on Parent is found on the second call.
		Field result;
		try {
			result = cls.getDeclaredField(name);
		} catch (NoSuchFieldException e) {
			cls = cls.getSuperclass();
			if (cls.getSuperclass() != null
					&& !cls.getSuperclass().getName()
							.equals(BaseDao.class.getName())) {
				result = findField(cls, name);
			} else {
				result = null;
			}
		}
		return result;
	}

}
