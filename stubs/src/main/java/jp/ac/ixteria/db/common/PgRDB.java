// Stand-in for the PostgreSQL query builder of the common library (the real library is not available): builds SELECTs with every value bound as a JDBC parameter and runs them through JDBC.
package jp.ac.ixteria.db.common;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;

public class PgRDB {
	final String url;
	final Properties props = new Properties();
	private Connection conn;

	public PgRDB(String url, String user, String password) {
		this.url = url;
		if (user != null && !user.isEmpty()) props.setProperty("user", user);
		if (password != null && !password.isEmpty()) props.setProperty("password", password);
	}

	// a piece of SQL: appends its text to sql and its values to params
	public interface Expr {
		void render(StringBuilder sql, List<Object> params);
	}

	// identifiers come from code only; they are checked and quoted
	static String ident(String name) {
		if (name == null || !name.matches("[A-Za-z_][A-Za-z0-9_]*")) throw new IllegalArgumentException("bad SQL identifier: " + name);
		return "\"" + name + "\"";
	}

	public static class Table {
		final String name, alias;

		public Table(String name) {
			this(name, null);
		}
		private Table(String name, String alias) {
			ident(name);
			if (alias != null) ident(alias);
			this.name = name;
			this.alias = alias;
		}
		public Table as(String alias) {
			return new Table(name, alias);
		}
		public Table getTable() {
			return this;
		}
	}

	public static class Column implements Expr {
		final String name;
		final Table table;

		public Column(String name) {
			this(name, null);
		}
		private Column(String name, Table table) {
			ident(name);
			this.name = name;
			this.table = table;
		}
		public Column of(Table t) {
			return new Column(name, t);
		}
		@Override
		public void render(StringBuilder sql, List<Object> params) {
			if (table != null) sql.append(ident(table.alias != null ? table.alias : table.name)).append('.');
			sql.append(ident(name));
		}
		public Condition eq(Column c) {
			return new Condition((sql, params) -> {
				render(sql, params);
				sql.append(" = ");
				c.render(sql, params);
			});
		}
		public Condition in(Collection<String> values) {
			return new Condition((sql, params) -> {
				if (values.isEmpty()) {
					sql.append("FALSE");
					return;
				}
				render(sql, params);
				sql.append(" IN (");
				String sep = "";
				for (String v : values) {
					sql.append(sep).append('?');
					params.add(v);
					sep = ", ";
				}
				sql.append(')');
			});
		}
		public Condition between(int from, int to) {
			return new Condition((sql, params) -> {
				render(sql, params);
				sql.append(" BETWEEN ? AND ?");
				params.add(from);
				params.add(to);
			});
		}
	}

	public static class Condition implements Expr {
		final Expr expr;

		public Condition(Exists e) {
			this((sql, params) -> {
				sql.append("EXISTS (SELECT 1");
				e.from.render(sql);
				e.where.render(sql, params);
				sql.append(')');
			});
		}
		Condition(Expr e) {
			expr = e;
		}
		@Override
		public void render(StringBuilder sql, List<Object> params) {
			expr.render(sql, params);
		}
	}

	public static class Exists {
		final From from;
		final Where where;

		public Exists(From from, Where where) {
			this.from = from;
			this.where = where;
		}
	}

	public static class Fields {
		final Column[] columns;

		public Fields(Column... columns) {
			this.columns = columns;
		}
	}

	public static class From {
		final Table[] tables;

		public From(Table... tables) {
			this.tables = tables;
		}
		void render(StringBuilder sql) {
			String sep = " FROM ";
			for (Table t : tables) {
				sql.append(sep).append(ident(t.name));
				if (t.alias != null) sql.append(' ').append(ident(t.alias));
				sep = ", ";
			}
		}
	}

	// the AND of its terms (null terms are skipped)
	public static class Where {
		final List<Expr> terms = new ArrayList<>();

		public Where(Expr... e) {
			for (Expr x : e) append(x);
		}
		public Where append(Expr e) {
			if (e != null) terms.add(e);
			return this;
		}
		void render(StringBuilder sql, List<Object> params) {
			if (terms.isEmpty()) return;
			String sep = " WHERE (";
			for (Expr e : terms) {
				sql.append(sep);
				e.render(sql, params);
				sep = ") AND (";
			}
			sql.append(')');
		}
	}

	// SELECT fields FROM from WHERE where [ORDER BY orderBy]; every row's columns as text (SQL NULL -> null)
	public List<String[]> select(Fields fields, From from, Where where, Column... orderBy) throws SQLException {
		StringBuilder sql = new StringBuilder("SELECT ");
		List<Object> params = new ArrayList<>();
		String sep = "";
		for (Column c : fields.columns) {
			sql.append(sep);
			c.render(sql, params);
			sep = ", ";
		}
		from.render(sql);
		if (where != null) where.render(sql, params);
		sep = " ORDER BY ";
		for (Column c : orderBy) {
			sql.append(sep);
			c.render(sql, params);
			sep = ", ";
		}
		return query(sql.toString(), params, fields.columns.length);
	}

	public List<String> select1(Fields fields, From from, Where where) throws SQLException {
		List<String> list = new ArrayList<>();
		for (String[] row : select(fields, from, where)) list.add(row[0]);
		return list;
	}

	// one connection per PgRDB, used by one query at a time; dropped after an error and reopened on the next query
	private synchronized List<String[]> query(String sql, List<Object> params, int n) throws SQLException {
		try {
			if (conn == null || conn.isClosed()) conn = DriverManager.getConnection(url, props);
			try (PreparedStatement ps = conn.prepareStatement(sql)) {
				for (int i = 0; i < params.size(); i++) ps.setObject(i + 1, params.get(i));
				List<String[]> rows = new ArrayList<>();
				try (ResultSet rs = ps.executeQuery()) {
					while (rs.next()) {
						String[] row = new String[n];
						for (int i = 0; i < n; i++) row[i] = rs.getString(i + 1);
						rows.add(row);
					}
				}
				return rows;
			}
		} catch (SQLException ex) {
			try {
				if (conn != null) conn.close();
			} catch (SQLException ignored) {
			}
			conn = null;
			throw new SQLException(ex.getMessage() + " [" + sql + "]", ex.getSQLState(), ex);
		}
	}
}
