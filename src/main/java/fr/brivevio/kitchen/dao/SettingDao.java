/*
 * Gives KDSetting entities a DAO that opens only when s is missing or closed, with no queries of
 * its own.
 */
package fr.brivevio.kitchen.dao;

import fr.brivevio.kitchen.entities.KDSetting;

public class SettingDao extends AbstractDao<KDSetting> {
	
	public SettingDao() {
		if (s == null || s!= null && !s.isOpen()) {
			super.openSession();
		}
	}

	@Override
	protected Class<KDSetting> classType() {
		return KDSetting.class;
	}

}
