-- Demo data for the example start and the tests: the users of the sign-in stand-in, and a small
-- table for the data tags. Run on each new connection of the default in-memory database.
drop table if exists users;
create table users(username varchar(40) primary key, password varchar(40), nickname varchar(40), realname varchar(40), perms varchar(200));
insert into users values ('alice', 'secret', 'Ally', 'Alice Smith', 'news:view,news:edit'), ('bob', 'secret2', '', 'Bob Brown', 'news:view');
drop table if exists item;
create table item(id int primary key, name varchar(40), kind varchar(20), price int);
insert into item values (1, 'pen', 'office', 3), (2, 'desk', 'furniture', 120), (3, 'lamp', 'furniture', 40), (4, 'chair', 'furniture', 80), (5, 'paper', 'office', 5);
