// Stand-in for xUtils 2's DbUtils (com.lidroid.xutils), which no registry serves: a small ORM on android.database.sqlite.
package com.lidroid.xutils;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * DbUtils.create acts only when the stored version is lower than dbVersion, and with no listener
 * it leaves the tables as they are; xUtils 2 acts on any change of version and drops every table
 * when no listener is given.
 */
public class DbUtils {

	public interface DbUpgradeListener {
		void onUpgrade(DbUtils db, int oldVersion, int newVersion);
	}

	private static final HashMap<String, DbUtils> daoMap = new HashMap<String, DbUtils>();
	private static final List<Class<?>> SIMPLE_TYPES = Arrays.<Class<?>>asList(String.class, int.class, long.class,
			boolean.class, float.class, double.class);

	private final SQLiteDatabase database;
	private final HashSet<String> createdTables = new HashSet<String>();
	private boolean allowTransaction = true;

	private DbUtils(SQLiteDatabase database) {
		this.database = database;
	}

	public static synchronized DbUtils create(Context context, String dbName, int dbVersion, DbUpgradeListener listener) {
		String path = context.getDatabasePath(dbName).getPath();
		DbUtils dao = daoMap.get(path);
		if (dao == null || !dao.database.isOpen()) {
			dao = new DbUtils(context.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null));
			daoMap.put(path, dao);
		}
		int oldVersion = dao.database.getVersion();
		if (oldVersion < dbVersion) {
			if (oldVersion != 0 && listener != null) {
				listener.onUpgrade(dao, oldVersion, dbVersion);
			}
			dao.database.setVersion(dbVersion);
		}
		return dao;
	}

	public DbUtils configAllowTransaction(boolean allowTransaction) {
		this.allowTransaction = allowTransaction;
		return this;
	}

	/** The mapping of one entity class: its table name and its columns, the @Id first. */
	private static class TableInfo {
		String name;
		boolean autoId;
		List<Field> fields = new ArrayList<Field>();
		List<String> columns = new ArrayList<String>();

		TableInfo(Class<?> type) {
			Table table = type.getAnnotation(Table.class);
			name = table != null ? table.name() : type.getName().replace('.', '_');
			for (Field f : type.getDeclaredFields()) {
				Id id = f.getAnnotation(Id.class);
				Column column = f.getAnnotation(Column.class);
				// Only fields marked @Id or @Column become columns here, and only if they are
				// String or one of the five primitive types listed. xUtils 2 also maps unmarked
				// fields unless they are @Transient, and it supports more types, such as boxed
				// numbers and dates.
				if ((id == null && column == null) || Modifier.isStatic(f.getModifiers()) || !SIMPLE_TYPES.contains(f.getType())) {
					continue;
				}
				f.setAccessible(true);
				int at = id != null ? 0 : fields.size();
				fields.add(at, f);
				columns.add(at, id != null ? id.column() : column.column());
				if (id != null) {
					autoId = f.getType() == int.class || f.getType() == long.class;
				}
			}
		}

		Object value(Object entity, int i) {
			try {
				return fields.get(i).get(entity);
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}

		boolean idUnset(Object entity) {
			Object id = value(entity, 0);
			return autoId && (id == null || ((Number) id).longValue() == 0);
		}
	}

	private synchronized TableInfo table(Class<?> type) throws DbException {
		TableInfo t = new TableInfo(type);
		if (!createdTables.contains(t.name)) {
			StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS \"" + t.name + "\" (");
			for (int i = 0; i < t.columns.size(); i++) {
				Class<?> ft = t.fields.get(i).getType();
				String sqlType = ft == String.class ? "TEXT" : (ft == float.class || ft == double.class) ? "REAL" : "INTEGER";
				sql.append(i > 0 ? ", \"" : "\"").append(t.columns.get(i)).append("\" ").append(sqlType);
				if (i == 0) {
					sql.append(t.autoId ? " PRIMARY KEY AUTOINCREMENT" : " PRIMARY KEY");
				}
			}
			execNonQuery(sql.append(")").toString());
			createdTables.add(t.name);
		}
		return t;
	}

	private void exec(String sql, List<Object> args) throws DbException {
		try {
			database.execSQL(sql, args.toArray());
		} catch (SQLException e) {
			throw new DbException(e);
		}
	}

	private void insert(Object entity, boolean replace) throws DbException {
		TableInfo t = table(entity.getClass());
		boolean skipId = t.idUnset(entity);
		StringBuilder cols = new StringBuilder();
		StringBuilder marks = new StringBuilder();
		List<Object> args = new ArrayList<Object>();
		for (int i = skipId ? 1 : 0; i < t.columns.size(); i++) {
			cols.append(args.isEmpty() ? "\"" : ", \"").append(t.columns.get(i)).append('"');
			marks.append(args.isEmpty() ? "?" : ", ?");
			args.add(t.value(entity, i));
		}
		String sql = (replace ? "INSERT OR REPLACE INTO \"" : "INSERT INTO \"") + t.name + "\""
				+ (args.isEmpty() ? " DEFAULT VALUES" : " (" + cols + ") VALUES (" + marks + ")");
		try {
			SQLiteStatement statement = database.compileStatement(sql);
			try {
				for (int i = 0; i < args.size(); i++) {
					DatabaseUtils.bindObjectToProgram(statement, i + 1, args.get(i));
				}
				long rowId = statement.executeInsert();
				if (skipId) {
					Field idField = t.fields.get(0);
					idField.set(entity, idField.getType() == int.class ? (Object) (int) rowId : (Object) rowId);
				}
			} finally {
				statement.close();
			}
		} catch (Exception e) {
			throw new DbException(e);
		}
	}

	public void save(Object entity) throws DbException {
		insert(entity, false);
	}

	public void saveOrUpdate(Object entity) throws DbException {
		insert(entity, !new TableInfo(entity.getClass()).idUnset(entity));
	}

	public void saveAll(List<?> entities) throws DbException {
		eachInTransaction(entities, 0, null);
	}

	public void saveOrUpdateAll(List<?> entities) throws DbException {
		eachInTransaction(entities, 1, null);
	}

	public void updateAll(List<?> entities, String... updateColumnNames) throws DbException {
		eachInTransaction(entities, 2, updateColumnNames);
	}

	private void eachInTransaction(List<?> entities, int action, String[] columns) throws DbException {
		if (allowTransaction) {
			database.beginTransaction();
		}
		try {
			for (Object entity : entities) {
				if (action == 0) {
					save(entity);
				} else if (action == 1) {
					saveOrUpdate(entity);
				} else {
					update(entity, columns);
				}
			}
			if (allowTransaction) {
				database.setTransactionSuccessful();
			}
		} finally {
			if (allowTransaction) {
				database.endTransaction();
			}
		}
	}

	/** Writes the named columns of the row with the entity's id. */
	public void update(Object entity, String... updateColumnNames) throws DbException {
		TableInfo t = table(entity.getClass());
		StringBuilder sql = new StringBuilder("UPDATE \"" + t.name + "\" SET ");
		List<Object> args = new ArrayList<Object>();
		// With no column names, this stub writes an empty SET list; xUtils 2 then writes every
		// mapped column.
		for (String name : updateColumnNames) {
			sql.append(args.isEmpty() ? "\"" : ", \"").append(name).append("\" = ?");
			args.add(t.value(entity, t.columns.indexOf(name)));
		}
		args.add(t.value(entity, 0));
		exec(sql.append(" WHERE \"").append(t.columns.get(0)).append("\" = ?").toString(), args);
	}

	public void delete(Object entity) throws DbException {
		TableInfo t = table(entity.getClass());
		List<Object> args = new ArrayList<Object>();
		args.add(t.value(entity, 0));
		exec("DELETE FROM \"" + t.name + "\" WHERE \"" + t.columns.get(0) + "\" = ?", args);
	}

	public void delete(Class<?> entityType, WhereBuilder whereBuilder) throws DbException {
		TableInfo t = table(entityType);
		exec("DELETE FROM \"" + t.name + "\"" + (whereBuilder == null ? "" : " WHERE " + whereBuilder.getSql()),
				whereBuilder == null ? new ArrayList<Object>() : whereBuilder.getArgs());
	}

	public void deleteAll(Class<?> entityType) throws DbException {
		delete(entityType, null);
	}

	/**
	 * table() creates a missing table here, so a class with no table yet gives an empty list;
	 * xUtils 2 returns null in that case.
	 */
	public <T> List<T> findAll(Class<T> entityType) throws DbException {
		return query(Selector.from(entityType), "");
	}

	@SuppressWarnings("rawtypes")
	public List findAll(Selector selector) throws DbException {
		return query(selector, "");
	}

	public <T> T findFirst(Class<T> entityType) throws DbException {
		return findFirst(Selector.from(entityType));
	}

	@SuppressWarnings("unchecked")
	public <T> T findFirst(Selector selector) throws DbException {
		List<T> list = query(selector, " LIMIT 1");
		return list.isEmpty() ? null : list.get(0);
	}

	@SuppressWarnings("unchecked")
	private <T> List<T> query(Selector selector, String limit) throws DbException {
		TableInfo t = table(selector.getEntityType());
		WhereBuilder where = selector.getWhereBuilder();
		String[] args = new String[where == null ? 0 : where.getArgs().size()];
		for (int i = 0; i < args.length; i++) {
			args[i] = String.valueOf(where.getArgs().get(i));
		}
		List<T> result = new ArrayList<T>();
		Cursor cursor = null;
		try {
			cursor = database.rawQuery("SELECT * FROM \"" + t.name + "\"" + (where == null ? "" : " WHERE " + where.getSql()) + limit, args);
			while (cursor.moveToNext()) {
				Object entity = selector.getEntityType().getDeclaredConstructor().newInstance();
				for (int i = 0; i < t.fields.size(); i++) {
					int index = cursor.getColumnIndex(t.columns.get(i));
					if (index >= 0 && !cursor.isNull(index)) {
						t.fields.get(i).set(entity, read(cursor, index, t.fields.get(i).getType()));
					}
				}
				result.add((T) entity);
			}
		} catch (Exception e) {
			throw new DbException(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

	private static Object read(Cursor cursor, int index, Class<?> type) {
		if (type == String.class) {
			return cursor.getString(index);
		} else if (type == int.class) {
			return cursor.getInt(index);
		} else if (type == long.class) {
			return cursor.getLong(index);
		} else if (type == boolean.class) {
			return cursor.getInt(index) == 1;
		} else if (type == float.class) {
			return cursor.getFloat(index);
		}
		return cursor.getDouble(index);
	}

	public Cursor execQuery(String sql) throws DbException {
		try {
			return database.rawQuery(sql, null);
		} catch (SQLException e) {
			throw new DbException(e);
		}
	}

	public void execNonQuery(String sql) throws DbException {
		exec(sql, new ArrayList<Object>());
	}

	public synchronized void dropTable(Class<?> entityType) throws DbException {
		String name = new TableInfo(entityType).name;
		execNonQuery("DROP TABLE IF EXISTS \"" + name + "\"");
		createdTables.remove(name);
	}
}
