/*
 * Reads and updates Supplement rows belonging to one order line, and deletes them in bulk. Listing
 * methods call openSession when s is not open and close s afterwards. Writes take the factory's
 * current session, run one HQL statement in its own transaction and commit, doing nothing when
 * sessionFactory is null. Deletes by order or by age reach supplements through LineOrder and its
 * order, so they depend on those rows still existing.
 */
package fr.brivevio.kitchen.dao;

import fr.brivevio.kitchen.entities.Supplement;

import java.util.Date;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.query.Query;

public class SupplementDao extends AbstractDao<Supplement> {
	
		public SupplementDao() {
		// Opens only when s is missing or closed, so one that is still open is reused.
		if (s == null || s!= null && !s.isOpen()) {			
			super.openSession();
		}
	}

	@Override
	protected Class<Supplement> classType() {
		return Supplement.class;
	}
	
	/**
	 * Lister les suppléments non ingrédient / liés à la ligne
	 * @param idLine
	 * @param ingredient_included
	 * @return
	 */
	public List<Supplement> getSupplements(int idLine, boolean ingredient_included) {
		if (!s.isOpen()) {
			openSession();
		}
		
		// With ingredient_included false only rows with ingredientIncluded 0 remain; true applies
		// no filter on that column.
		String request_ingredient_included = ingredient_included == true ? "" : " and S.ingredientIncluded = 0";
		// Only rows with supplementSuivi 0 are read, ordered by isIngredient descending so rows
		// with the higher value come first.
		Query query = s.createQuery("select S from Supplement S where S.idLine = :idLine and S.supplementSuivi = 0"
				+ request_ingredient_included + " order by S.isIngredient desc");	
		query.setInteger("idLine", idLine);
		query.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
		List<Supplement> list = query.list();
		s.close();
		return list;
	}
	
	/**
	 * Lister les suppléments et ingrédient/liés au suivi ligne idLine
	 * @param idLine
	 * @param ingredient_included : include les ingrédients et suppléments
	 * @return
	 */
	public List<Supplement> getSupplementsSuivi(int idLine,boolean ingredient_included) {
		if (!s.isOpen()) {
			openSession();
		}
		String request_ingredient_included = ingredient_included == true ? "" : " and S.ingredientIncluded = 0";
		// Same query as getSupplements without the supplementSuivi filter, so rows with any
		// supplementSuivi value appear.
		Query query = s.createQuery("select S from Supplement S where S.idLine = :idLine"
				+ request_ingredient_included + " order by S.isIngredient desc");
		query.setInteger("idLine", idLine);
		query.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
		List<Supplement> list = query.list();
		System.out.println("++++++++++++++ list : "+list);
		s.close();
		return list;
	}
	
	public void validSupplement(int idLine) {
		if(sessionFactory != null) {
			Session session = sessionFactory.getCurrentSession();
			// Marks every supplement of the line finished whatever its current status; a line with
			// no supplements updates nothing and raises nothing.
			String hqlUpdate = "update Supplement S set S.status = :newStatus where S.idLine = :idLine";
			Transaction tx = session.beginTransaction();
			session.createQuery( hqlUpdate )
					.setString("newStatus", "finished")
					.setInteger("idLine", idLine)
					.executeUpdate();
			tx.commit();
			session.close();
		}
	}
	
	/**
	 * supprimer tous les suppléments
	 */
	public void deleteAllSupplement(){
		if(sessionFactory != null) {
			Session session = sessionFactory.getCurrentSession();
			// Deletes every supplement without condition.
			String hqlUpdate = "delete from Supplement";
			Transaction tx = session.beginTransaction();			
			session.createQuery( hqlUpdate ).executeUpdate();
			tx.commit();
			session.close();
		}
	}
	
	/**
	 * supprimer tous les suppléments (pour les commandes doléances)
	 * @param date
	 */
	public void deleteOldSupplement(Date date){
		if(sessionFactory != null) {
			Session session = sessionFactory.getCurrentSession();
			// Strictly before date; the LineOrder and order rows must still exist for the subquery
			// to find them.
			String hqlUpdate = "delete from Supplement S WHERE S.idLine IN (select L from LineOrder L JOIN L.idOrder O where O.created < :date)";
			Transaction tx = session.beginTransaction();			
			session.createQuery( hqlUpdate ).setParameter("date", date).executeUpdate();
			tx.commit();
			session.close();
		}
	}
	
	/**
	 * supprimer tous les suppléments d'une commande
	 * @param idOrder
	 */
	public void deleteSupplement(int idOrder){
		if(sessionFactory != null) {
			Session session = sessionFactory.getCurrentSession();
			// Same subquery keyed on one order id; it must run before that order is deleted.
			String hqlUpdate = "delete from Supplement S WHERE S.idLine IN (select L from LineOrder L JOIN L.idOrder O where O.id = :idOrder)";
			Transaction tx = session.beginTransaction();			
			session.createQuery( hqlUpdate ).setParameter("idOrder", idOrder).executeUpdate();
			tx.commit();
			session.close();
		}
	}
	
	/**
	 * Changer le status d'un supplement
	 * @param idSupplement
	 * @param valid
	 */
	public void changeStatusSupplement(int idSupplement, boolean valid) {
		if(sessionFactory != null) {
			Session session = sessionFactory.getCurrentSession();
			// Sets only valid; the status column is changed by validSupplement, not here.
			String hqlUpdate = "update Supplement S set S.valid = :valid where S.id = :idSupplement";
			Transaction tx = session.beginTransaction();
			session.createQuery( hqlUpdate )
					.setBoolean("valid", valid)
					.setInteger("idSupplement", idSupplement)
					.executeUpdate();
			tx.commit();
			session.close();
		}
	
	}

}
