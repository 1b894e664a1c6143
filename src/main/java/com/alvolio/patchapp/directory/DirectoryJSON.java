/*
 * Holds one cached directory record per publication id, which ORMLite uses as the primary key. The
 * record carries the directory and category JSON payloads and the date they were last updated. The
 * payloads are stored through ORMLite's SERIALIZABLE type as serialized Java objects, so anything
 * put in those two fields must be Serializable. The accessors do no conversion.
 */
package com.alvolio.patchapp.directory;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;
import java.util.Date;

public class DirectoryJSON {
	@DatabaseField(id = true)
	private int publicationId;
	
	@DatabaseField(dataType = DataType.SERIALIZABLE)
	private Serializable directoryJSON;
	
	@DatabaseField(dataType = DataType.SERIALIZABLE)
	private Serializable directoryCategoriesJSON;
	
	@DatabaseField
	private Date directoryLastUpdated;

	public int getPublicationId() {
		return publicationId;
	}

	public void setPublicationId(int publicationId) {
		this.publicationId = publicationId;
	}

	public Serializable getDirectoryJSON() {
		return directoryJSON;
	}

	public void setDirectoryJSON(Serializable directoryJSON) {
		this.directoryJSON = directoryJSON;
	}

	public Serializable getDirectoryCategoriesJSON() {
		return directoryCategoriesJSON;
	}

	public void setDirectoryCategoriesJSON(Serializable directoryCategoriesJSON) {
		this.directoryCategoriesJSON = directoryCategoriesJSON;
	}

	public Date getDirectoryLastUpdated() {
		return directoryLastUpdated;
	}

	public void setDirectoryLastUpdated(Date directoryLastUpdated) {
		this.directoryLastUpdated = directoryLastUpdated;
	}
	
}
