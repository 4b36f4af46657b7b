/*
 * ORMLite row for a crowd, keyed by a caller-set localId and listed by displayOrder. A non-null
 * secretCode protects it from server-sync deletion in CrowdQueryHelper.
 */
package co.touchlab.android.onesecondeveryday.data.orm;

import com.j256.ormlite.field.DatabaseField;

public class Crowd
{
	@DatabaseField(id=true)
	public Integer localId;
	@DatabaseField
	public String brand;
	@DatabaseField
	public String brandIcon;
	@DatabaseField
	public String brandListImage;
	@DatabaseField
	public String brandListImagePortrait;
	@DatabaseField
	public int displayOrder;
	@DatabaseField
	public String secretCode;

	public long challengeCount;

	@Override
	public String toString()
	{
		return "Crowd [localId=" + localId + ", brand=" + brand + "]";
	}
}
