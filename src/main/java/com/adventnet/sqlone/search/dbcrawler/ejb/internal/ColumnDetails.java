package com.adventnet.sqlone.search.dbcrawler.ejb.internal;

/**
 * Has the property page to get/set the various properties of
 * a column belonging to a particular table.
 */
class ColumnDetails
{
	/**
	 * Name of the column
	 */
	private String columnName = null;

	/**
	 * COLUMNID of the column in ColumnIndex
	 */
	private long colIndex = 0;

	/**
	 * Datatype of the column
	 */
	private int dataType = 0;

	/**
	 * Number of distinct values present in the column
	 */
	private int distinctCount = 0;

	/**
	 * Non Null Count of the column
	 */
	private int nonNullCount = 0;

	/**
	 * Maximum Value that the column holds
	 */
	private long maxValue = 0;
	
	/**
	 * Minimum Value that the column holds
	 */
	private long minValue = 0;

	/**
	 * <code>true</code> if the column is PrimaryKey
	 * <code>false</code> otherwise
	 */
	private boolean primary = false;

	/**
	 * <code>true</code> if the column is ForeignKey
	 * <code>false</code> otherwise
	 */
	private boolean fk = false;
	
	/**
	 * <code>true</code> if the column is a unique column
	 */
	private boolean unique = false;

	/**
	 * <code>true</code> if the column is Nullable
	 * <code>false</code> otherwise
	 */
	private boolean nullable = true;

        /**
         * The size of the column
         */
        private int colSize = 0;

        /**
         * The type of the column
         * It can be one among the following
         * 1. NORMAL_COLUMN
         * 2. NOT_NULL_COLUMN
         * 3. UNIQUE_COLUMN
         * 4. FOREIGN_KEY_COLUMN
         * 5. PRIMARY_KEY_COLUMN
         */
        private int colType = 1;


        /**
         * Constructs the ColumnDetails for a particular Column specified by
         * the 'name'
         */
	ColumnDetails(String name){
		// A new column starts as nullable with colType 1 (NORMAL_COLUMN) until a setter changes
		// it.
		this.columnName = name;
	}

	void setColumnIndex(long colId){
		colIndex = colId;
	}

	void setDataType(int type){
		dataType = type;
	}

	void setDistinctCount(int count){
		distinctCount = count;
	}

	void setNonNullCount(int count){
		nonNullCount = count;
	}

	void setMaxValue(long max){
		maxValue = max;
	}

	void setMinValue(long min){
		minValue = min;
	}

	void setPrimary(boolean prim){
		primary = prim;
                // colType follows whichever of setPrimary, setForeignKey, setUnique, setNullable
                // or setColumnType ran last. The boolean argument does not change the type chosen
                // here.
                colType = 5;
	}

	void setForeignKey(boolean foreign){
                  fk = foreign;
                  colType = 4;
	}

	void setUnique(boolean unq){
		unique = unq;
                colType = 3;
	}

	void setNullable(boolean flag){
		nullable = flag;
                // true gives 1 and false gives 2, overwriting any key type set earlier. Call this
                // before the key setters if the key type should be kept.
                if((flag)){
                    colType = 1;
                }else{
                    colType = 2;
                }
	}

        void setColumnType(int type){
            // No range check is done, so a value outside 1 to 5 is stored as it is.
            colType = type;
        }

        void setColumnSize(int size){
            colSize = size;
        }

	String getColumnName(){
		return columnName;
	}

	long getColumnIndex(){
		return colIndex;
	}

	int getDataType(){
		return dataType;
	}

	int getDistinctCount(){
		return distinctCount;
	}

	int getNonNullCount(){
		return nonNullCount;
	}

	long getMaxValue(){
		return maxValue;
	}

	long getMinValue(){
		return minValue;
	}

	boolean isPrimary(){
		return primary;
	}

	boolean isForeignKey(){
		return fk;
	}

	boolean isUnique(){
		return unique;
	}

	boolean isNullable(){
		return nullable;
	}

        int getColumnType(){
            return colType;
        }
	
        int getColumnSize(){
            return colSize;
        }


        @Override
	public String toString(){
		// Returns null if the column was constructed with a null name.
		return columnName;
	}
       
}
