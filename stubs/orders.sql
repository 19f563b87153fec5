-- Sample orders as the POS writes them, created now, for kitchen screen 1.
-- Load into the kitchen database once the program has created its tables:
--   mysql -h 127.0.0.1 -u kitchen -pkitchenpw kitchen < stubs/orders.sql
-- It replaces every order already there.
DELETE FROM SCREEN_ITEM; DELETE FROM SCREEN_LINE; DELETE FROM SUPPLEMENTS; DELETE FROM ITEMS;
DELETE FROM LINES_ORDER; DELETE FROM ORDERS; DELETE FROM SCREENS;

INSERT INTO SCREENS (ID, NUMBER) VALUES (1, 1), (2, 2);

INSERT INTO ORDERS (ID, NUMBER_ORDER, ID_TICKET, STATUS, TYPE, SOURCE, BIPPER, COMMENT, NAME_CUSTOMER, PHONE_CUSTOMER,
                    NUM_ORDER_KITCHEN, PAID, DELETED, CANCELED, RECALL_BIPPER, DRESSAGE_COOKING, CREATED, DELIVERY_DATE, UPDATED_AT) VALUES
 (1, 101, 5001, 'pending', 'Sur Place', 'caisse', 12, 'Sans sel', 'Alice', '0612345678', 0, 1, 0, 0, 0, 0, NOW() - INTERVAL 5 MINUTE, NULL, NOW() - INTERVAL 5 MINUTE),
 (2, 102, 5002, 'pending', 'A Emporter', 'caisse', 7, NULL, 'Bruno', '0698765432', 0, 1, 0, 0, 0, 0, NOW() - INTERVAL 13 MINUTE, NULL, NOW() - INTERVAL 13 MINUTE),
 (3, 103, 5003, 'pending', 'Sur Place', 'caisse', 3, NULL, 'Chloe', NULL, 0, 0, 0, 0, 0, 0, NOW(), NOW() + INTERVAL 1 HOUR, NOW());

INSERT INTO LINES_ORDER (ID, ID_ORDER, NUM_LINE, NAME, ALIAS, QUANTITY, SIZE_PRODUCT, STATUS, TYPE_ORDER, TIME_SERVED, COMMENT,
                         PRINT_WARNING, NB_PRINT, LINE_SUIVI, HIDDEN, SEND_COLOR, id_product, UPDATED_AT, IMAGE_PATH) VALUES
 (1, 1, 1, 'Burger Classic', 'Classic', 2, 'XL', 'pending', 'Sur Place', NULL, 'Bien cuit', 0, 0, 0, 0, 0, 10, NULL, 'burger.png'),
 (2, 1, 3, 'Menu Enfant', NULL, 1, '', 'pending', 'Sur Place', NULL, NULL, 0, 0, 0, 0, 0, 20, NULL, NULL),
 (3, 2, 1, 'Salade Cesar', NULL, 1, '', 'pending', 'A Emporter', NULL, NULL, 0, 0, 0, 0, 0, 30, NULL, NULL),
 (4, 2, 2, 'Tiramisu', NULL, 1, '', 'pending', 'A Emporter', 'later', NULL, 0, 0, 0, 0, 0, 40, NULL, NULL),
 (5, 3, 1, 'Pizza Reine', NULL, 1, 'Large', 'pending', 'Sur Place', NULL, NULL, 0, 0, 0, 0, 0, 50, NULL, NULL);

INSERT INTO ITEMS (ID, ID_LINE, NAME, QUANTITY, STATUS, id_product) VALUES
 (1, 2, 'Nuggets', 1, 'pending', 21),
 (2, 2, 'Frites', 1, 'pending', 22);

INSERT INTO SUPPLEMENTS (ID, ID_LINE, ID_ITEM, NAME, QUANTITY, IS_INGREDIENT, INGREDIENT_INCLUDED, SOURCE, BOLD, WEIGHT,
                         NUMBER_FLAME, SEND_COLOR, SUPPLEMENT_SUIVI, ID_SUPPLEMENT, STATUS) VALUES
 (1, 1, NULL, 'Cheddar', 1, 0, 0, 'caisse', 1, NULL, 0, 0, 0, 1, 'pending'),
 (2, 1, NULL, 'Sauce BBQ', 1, 0, 0, 'caisse', 0, 'heavy', 0, 0, 0, 2, 'pending'),
 (3, 1, NULL, 'Piment', 1, 0, 0, 'caisse', 0, NULL, 2, 0, 0, 3, 'pending'),
 (4, 1, NULL, 'Oignons', 1, 1, 0, 'caisse', 0, NULL, 0, 0, 0, 4, 'pending'),
 (5, 2, 2, 'Ketchup', 1, 0, 0, 'caisse', 0, NULL, 0, 0, 0, 5, 'pending'),
 (6, 3, NULL, 'Croutons', 1, 0, 0, 'caisse', 0, 'light', 0, 0, 0, 6, 'pending');

INSERT INTO SCREEN_LINE (ID_LINE, ID_SCREEN, STATUS) VALUES
 (1, 1, 'start'), (2, 1, 'start'), (3, 1, 'start'), (4, 1, 'start'), (5, 1, 'start');

INSERT INTO SCREEN_ITEM (ID_ITEM, ID_SCREEN) VALUES (1, 1), (2, 1);
