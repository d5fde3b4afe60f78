package renbedor.ZenlaNo.sqlDB.database;

/**
 * A foreign key of a table being built: the child table, the parent class it references and the
 * child column that holds the parent id.
 */
class ForeignKey {

	/**
	 * Holds the childClass constructor argument.
	 */
	final String Childclass;
	final String parentClass;
	final String parentColumnName;

	ForeignKey(String childClass, String parentClass, String parentColumnName) {
		this.Childclass = childClass;
		this.parentClass = parentClass;
		this.parentColumnName = parentColumnName;
	}
}
