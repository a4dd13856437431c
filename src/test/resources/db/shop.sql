create table if not exists sales(id int primary key, region varchar(20), product varchar(20), qty int, amount decimal(10,2), sold date);
merge into sales key(id) values
	(1, 'North', 'Apples', 10, 120.50, date '2024-01-05'),
	(2, 'North', 'Pears', 4, 30.00, date '2024-02-11'),
	(3, 'South', 'Apples', 7, 84.00, date '2024-01-20'),
	(4, 'South', 'Plums', 3, 15.75, date '2024-03-02'),
	(5, 'East', 'Pears', 6, 45.00, date '2024-02-28');
create table if not exists regions(region varchar(20) primary key, manager varchar(20));
merge into regions key(region) values ('North', 'Ann'), ('South', 'Bob'), ('East', 'Cy');
